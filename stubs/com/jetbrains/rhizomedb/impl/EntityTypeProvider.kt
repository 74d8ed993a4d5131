// Stand-in for the host's entity type registration.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.EntityType

interface EntityTypeProvider {
  val entityTypes: List<EntityType<*>>
}
