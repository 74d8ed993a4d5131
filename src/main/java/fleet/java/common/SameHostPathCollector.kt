package fleet.java.common

import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity
import kotlinx.coroutines.flow.FlowCollector

// Emits the path of each classpath entry on the project root's host, dropping the entries of other hosts.
internal class SameHostPathCollector(
  private val collector: FlowCollector<String>,
  private val projectRootDir: FileAddress,
  projectRoot: SharedProjectRootEntity,
) : FlowCollector<FileAddress> {
  override suspend fun emit(value: FileAddress) {
    val path = if (value.hostId == projectRootDir.hostId) value.path.joinToString() else null
    if (path != null) {
      collector.emit(path)
    }
  }
}
