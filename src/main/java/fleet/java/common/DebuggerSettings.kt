/*
 * Declares one project-scoped settings key whose RunHotswapSettings value defaults to Ask.
 */
package fleet.java.common

import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.util.enumSetOf

/**
 * It is not loaded eagerly and is enabled only in the PROJECT settings location.
 */
val reloadClassesAfterCompilationSettingsKey = SettingsKey<RunHotswapSettings>(
  "java.debugger.reloadClassesAfterCompilation",
  defaultValue = RunHotswapSettings.Ask,
  serializer = RunHotswapSettings.serializer(),
  eagerLoad = false,
  enabledIn = enumSetOf(SettingsLocation.PROJECT),
)
