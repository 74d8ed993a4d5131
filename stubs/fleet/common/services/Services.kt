// Stand-in for the host's service lookup and for the two backend services that it hands in.
package fleet.common.services

import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.ServiceEntity
import fleet.common.topology.service
import fleet.java.protocol.HotswapApi
import fleet.java.protocol.JvmProjectModelApi
import fleet.java.protocol.JvmSourceSetId
import fleet.rpc.core.RemoteApiDescriptor
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

fun <A : Any> singleService(api: RemoteApiDescriptor<A>, projectRoot: SharedProjectRootEntity): ServiceEntity<A>? =
  projectRoot.providers.mapNotNull { it.service(api) }.singleOrNull()

/** Has no debugger: reports what it is asked to reload. */
class HotswapServiceStandIn(private val report: (String) -> Unit = ::println) : HotswapApi {
  override suspend fun reloadChangedClasses(projectRootId: String, generatedPaths: Map<String, Set<String>>) {
    report("reload $projectRootId: $generatedPaths")
  }
}

/** Serves the classpath entries it was given, with one progress line per entry. */
class ProjectModelServiceStandIn(private val entries: List<FileAddress>) : JvmProjectModelApi {
  override suspend fun getSourceSetRuntimeClasspath(
    projectRootId: String,
    module: JvmSourceSetId,
    includeTests: Boolean,
    output: SendChannel<String>,
  ): Flow<FileAddress> {
    entries.forEach { output.send("resolved ${it.hostId}:${it.path.joinToString()}") }
    output.close()
    return entries.asFlow()
  }
}
