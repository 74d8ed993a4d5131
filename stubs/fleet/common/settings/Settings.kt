// Stand-in for the host's settings keys.
package fleet.common.settings

import java.util.EnumSet
import kotlinx.serialization.KSerializer

enum class SettingsLocation { PROJECT, HOST }

class SettingsKey<T>(
  val id: String,
  val defaultValue: T,
  val type: KSerializer<T>,
  val eagerLoad: Boolean,
  val locations: Set<SettingsLocation>,
) {
  constructor(
    id: String,
    defaultValue: T,
    serializer: KSerializer<T>,
    eagerLoad: Boolean,
    enabledIn: EnumSet<SettingsLocation>,
  ) : this(id, defaultValue, type = serializer, eagerLoad, locations = enabledIn)
}
