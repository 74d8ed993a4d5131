/*
 * Supplies a logger named "JpsService" each time it is invoked.
 */
package fleet.java.common

import fleet.util.logging.KLogger
import fleet.util.logging.KotlinLogging

// Creates the logger of JpsService.kt.
internal object JpsServiceLoggerFactory : () -> KLogger {
  override fun invoke(): KLogger {
    return KotlinLogging.logger("JpsService")
  }
}
