/*
 * Remote service that reloads changed classes, given generated paths grouped by root for a project
 * root id.
 */
package fleet.java.protocol

import fleet.rpc.core.RemoteApiDescriptor

interface HotswapApi {
  suspend fun reloadChangedClasses(projectRootId: String, generatedPaths: Map<String, Set<String>>)

  companion object : RemoteApiDescriptor<HotswapApi>
}
