/*
 * Names one source set, such as "main", within a module.
 */
package fleet.java.protocol

data class JvmSourceSetId(val module: String, val sourceSet: String)
