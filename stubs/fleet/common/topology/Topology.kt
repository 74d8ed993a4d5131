// Stand-in for the host's topology: service providers and the filesystems of its hosts.
package fleet.common.topology

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.rpc.core.RemoteApiDescriptor
import java.nio.file.Files

class ServiceProviderEntity(val services: Map<RemoteApiDescriptor<*>, Any>, override val eid: EID = Db.newEid()) : Entity

class ServiceEntity<A : Any>(val api: A, val provider: ServiceProviderEntity)

@Suppress("UNCHECKED_CAST")
fun <A : Any> ServiceProviderEntity.service(api: RemoteApiDescriptor<A>): ServiceEntity<A>? =
  services[api]?.let { ServiceEntity(it as A, this) }

/** The filesystem of one host; the files lie on this machine's disk whatever [os] it says. */
class Filesystem(val hostId: String, val os: Os) {
  fun createTempDir(): ProtocolPath = ProtocolPath(Files.createTempDirectory("fs"))

  companion object {
    val hosts = mutableMapOf<String, Filesystem>()

    fun lookup(hostId: String): Filesystem? = hosts[hostId]
  }
}
