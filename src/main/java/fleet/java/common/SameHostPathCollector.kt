package fleet.java.common

import fleet.api.FileAddress
import kotlinx.coroutines.flow.FlowCollector

// Emits the path of each classpath entry on the project root's host, dropping the entries of other hosts.
internal class SameHostPathCollector(
  private val collector: FlowCollector<String>,
  private val projectRootDir: FileAddress,
) : FlowCollector<FileAddress> {
  override suspend fun emit(value: FileAddress) {
    if (value.hostId == projectRootDir.hostId) {
      collector.emit(value.path.joinToString())
    }
  }
}
