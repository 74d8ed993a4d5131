/*
 * Declares settings keys for build VM options, the build log path and JUnit default VM options,
 * each pairing a string id with a default, a kotlinx serializer and the locations that may set it.
 */
package fleet.java.common

import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.util.enumSetOf

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

object JpsSettings {
    /**
     * Serialized as a list of strings, unlike the single-string keys below, and empty by default.
     */
    val additionalVmOptionsSettingKey: SettingsKey<List<String>> = SettingsKey(
        id = "jps.build.additionalVmOptions",
        defaultValue = listOf(),
        type = ListSerializer(String.serializer()),
        false,
        locations = enumSetOf(SettingsLocation.PROJECT, SettingsLocation.HOST)
    )

    val buildLogPathSettingKey: SettingsKey<String> = SettingsKey(
        id = "jps.build.logPath",
        defaultValue = "",
        type = String.serializer(),
        false,
        locations = enumSetOf(SettingsLocation.PROJECT, SettingsLocation.HOST)
    )

    /**
     * Only project settings can set this key, while the two keys above also accept host settings.
     */
    val junitDefaultVmOptionsSettingKey: SettingsKey<String> = SettingsKey(
        id = "intellij.junit.default.vm.options",
        defaultValue = "",
        type = String.serializer(),
        false,
        locations = enumSetOf(SettingsLocation.PROJECT)
    )
}
