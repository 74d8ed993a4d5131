// Stand-in for the host's reactive queries over the entity store.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Db
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull

class Query<T : Any>(val compute: () -> T?)

fun <T : Any> queryNotNull(compute: () -> T?): Query<T> = Query(compute)

/** Waits until the query gives a value, looking again after each change of the store. */
suspend fun <T : Any> Query<T>.first(): T = Db.version.mapNotNull { compute() }.first()
