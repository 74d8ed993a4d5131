/*
 * Chooses whether changed classes reload at once, through a stored request, or never.
 */
package fleet.java.common

import kotlinx.serialization.Serializable

@Serializable
enum class RunHotswapSettings {
  Always,
  Ask,
  Never,
}
