// Stand-in for the host's schema types.
package fleet.schema.protocol

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class AbsoluteExistingDirectoryPath(val value: String)
