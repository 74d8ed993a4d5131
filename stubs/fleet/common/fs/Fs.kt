// Stand-in for the host's project roots.
package fleet.common.fs

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.common.topology.ServiceProviderEntity

class SharedProjectRootEntity(
  val id: String,
  val fileAddress: FileAddress,
  val providers: List<ServiceProviderEntity>,
  override val eid: EID = Db.newEid(),
) : Entity

fun findProjectRoots(dir: FileAddress): List<SharedProjectRootEntity> =
  Db.entities.filterIsInstance<SharedProjectRootEntity>().filter { it.fileAddress == dir }
