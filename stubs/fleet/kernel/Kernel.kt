// Stand-in for the host's durable entities and change transactions.
package fleet.kernel

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlinx.serialization.KSerializer

class Attribute<T>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  operator fun getValue(entity: Entity, property: KProperty<*>): T = Db.values.getValue(entity.eid)[this] as T
}

abstract class DurableEntityType<E : Entity>(entityClass: KClass<E>, constructor: (EID) -> E) :
  EntityType<E>(entityClass, constructor) {
  /**
   * The flags are ignored in this stub, unlike rhizomedb, where CASCADE_DELETE_BY deletes the
   * entity when the one it references is deleted.
   */
  fun <T : Entity> requiredRef(name: String, vararg flags: RefFlags) = Attribute<T>(name)

  fun <T> requiredValue(name: String, serializer: KSerializer<T>) = Attribute<T>(name)
}

object ChangeScope {
  fun <E : Entity> DurableEntityType<E>.new(init: (MutableMap<Any, Any?>) -> Unit): E {
    check(this in Db.entityTypes) { "No EntityTypeProvider registered ${entityClass.simpleName}" }
    val eid = Db.newEid()
    Db.values[eid] = mutableMapOf<Any, Any?>().also(init)
    return constructor(eid).also(Db::add)
  }
}

fun <T> change(block: ChangeScope.() -> T): T = synchronized(Db) { ChangeScope.block() }

fun <T> ChangeScope.shared(block: ChangeScope.() -> T): T = block()
