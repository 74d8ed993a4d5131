/*
 * Exposes the payload entity type through an EntityTypeProvider.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object HotswapServiceEntityTypeProvider : EntityTypeProvider {
  /**
   * The getter builds a new one-element list on each read.
   */
  override val entityTypes: List<EntityType<*>>
    get() = listOf(
      HotswapRequestSharedNotificationPayloadEntity
    )
}
