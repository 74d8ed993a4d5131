// Stand-in for the host's logging, handing on to java.util.logging.
package fleet.util.logging

import java.util.logging.Logger

class KLogger(private val logger: Logger) {
  fun debug(message: () -> Any?) = logger.fine { message().toString() }

  fun error(message: String) = logger.severe(message)
}

object KotlinLogging {
  fun logger(name: String): KLogger = KLogger(Logger.getLogger(name))
}
