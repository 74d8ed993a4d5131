/*
 * Holds a Java runtime as a plain path string and an optional name, and converts it to and from
 * Setting, whose path is typed AbsoluteExistingDirectoryPath, for serialization.
 */
package fleet.java.common

import fleet.schema.protocol.AbsoluteExistingDirectoryPath
import fleet.util.serialization.DataSerializer

import kotlinx.serialization.Serializable

@Serializable
data class JavaRuntime(val path: String, val name: String? = null) {

    @Serializable
    data class Setting(val path: AbsoluteExistingDirectoryPath, val name: String? = null)


    object SettingSerializer : DataSerializer<JavaRuntime, Setting>(Setting.serializer()) {
        override fun toData(value: JavaRuntime): Setting {
            // Wraps the raw string here; fromData unwraps it through value, so the path text and
            // name pass through unchanged both ways.
            return Setting(path = AbsoluteExistingDirectoryPath(value.path), name = value.name)
        }

        override fun fromData(data: Setting): JavaRuntime {
            return JavaRuntime(path = data.path.value, name = data.name)
        }
    }
}
