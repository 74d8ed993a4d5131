package fleet.java.protocol

import fleet.api.FileAddress
import fleet.rpc.core.RemoteApiDescriptor
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow

interface JvmProjectModelApi {
  /** Sends progress lines to [output] and closes it before returning the classpath entries. */
  suspend fun getSourceSetRuntimeClasspath(
    projectRootId: String,
    module: JvmSourceSetId,
    includeTests: Boolean,
    output: SendChannel<String>,
  ): Flow<FileAddress>

  companion object : RemoteApiDescriptor<JvmProjectModelApi>
}
