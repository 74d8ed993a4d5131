// Stand-in for the host's entity store: entities and their attribute values in memory.
package com.jetbrains.rhizomedb

import com.jetbrains.rhizomedb.impl.EntityTypeProvider
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.MutableStateFlow

typealias EID = Long

interface Entity {
  val eid: EID
}

enum class RefFlags { CASCADE_DELETE_BY }

open class EntityType<E : Entity>(val entityClass: KClass<E>, val constructor: (EID) -> E)

object Db {
  val entityTypes = mutableSetOf<EntityType<*>>()
  val entities = mutableListOf<Entity>()
  val values = mutableMapOf<EID, Map<Any, Any?>>()
  /** Bumped on every change, so that queries waiting for a value look again. */
  val version = MutableStateFlow(0L)
  private var lastEid = 0L

  @Synchronized
  fun newEid(): EID = ++lastEid

  @Synchronized
  fun register(provider: EntityTypeProvider) {
    entityTypes += provider.entityTypes
    version.value++
  }

  @Synchronized
  fun add(entity: Entity) {
    entities += entity
    version.value++
  }
}
