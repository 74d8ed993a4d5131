/*
 * Defines a durable entity type used as a shared notification payload. Each entity links a service
 * provider and a shared project root and stores a map of string sets. The companion object
 * declares these three attributes, and the instance properties read them for this entity's eid.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.notifications.SharedNotificationPayload
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer

data class HotswapRequestSharedNotificationPayloadEntity(override val eid: EID) : SharedNotificationPayload {
  companion object : DurableEntityType<HotswapRequestSharedNotificationPayloadEntity>(
    HotswapRequestSharedNotificationPayloadEntity::class, ::HotswapRequestSharedNotificationPayloadEntity) {
    /**
     * With CASCADE_DELETE_BY, this payload is deleted once its referenced provider is deleted.
     */
    val HotswapServiceProviderAttr = requiredRef<ServiceProviderEntity>("hotswapServiceProvider", RefFlags.CASCADE_DELETE_BY)

    /**
     * This link also cascades, so deleting the project root removes the payload.
     */
    val ProjectRootEntityAttr = requiredRef<SharedProjectRootEntity>("projectRootEntity", RefFlags.CASCADE_DELETE_BY)

    /**
     * Required attribute, stored through nested Map and Set serializers of strings.
     */
    val GeneratedPathsAttr = requiredValue("generatedPaths", MapSerializer(String.serializer(), SetSerializer(String.serializer())))
  }

  /**
   * Delegated properties read attribute values for this eid.
   */
  val hotswapServiceProvider: ServiceProviderEntity by HotswapServiceProviderAttr

  val projectRootEntity: SharedProjectRootEntity by ProjectRootEntityAttr

  val generatedPaths: Map<String, Set<String>> by GeneratedPathsAttr
}
