/*
 * Reads a generated-files listing of alternating root and path lines, groups the paths by root,
 * and triggers a class reload through the project root's hotswap service. With the Never setting
 * nothing is read; with Ask the grouped paths and the service provider are stored in a shared
 * notification entity instead of reloading. The extension property then resolves the stored
 * provider back to the HotswapApi when that notification is acted on.
 */
package fleet.java.common

import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.message
import fleet.api.readFile
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.notifications.sharedNotification
import fleet.common.services.singleService
import fleet.common.topology.Filesystem
import fleet.common.topology.service
import fleet.java.protocol.HotswapApi
import fleet.kernel.change
import fleet.kernel.rete.first
import fleet.kernel.rete.queryNotNull
import fleet.kernel.shared
import fleet.util.decodeToStringUtf8
import fleet.util.logging.KotlinLogging

/**
 * Throws if the stored provider exposes no HotswapApi service, because of the non-null assertion.
 */
val HotswapRequestSharedNotificationPayloadEntity.service: HotswapApi
  get() = hotswapServiceProvider.service(HotswapApi)!!.api

private val logger by lazy { KotlinLogging.logger("Hotswap") }

/** Prefix of the root lines in the generated files output */
private const val ROOT_PREFIX = "root:"

/** Prefix of the path lines in the generated files output */
private const val PATH_PREFIX = "path:"

suspend fun maybeReloadChangedClasses(projectRoot: SharedProjectRootEntity,
                                      generatedFilesFilePath: ProtocolPath,
                                      runHotswapSettings: RunHotswapSettings) {
  // Returning before the service query means Never does not wait for a hotswap service or read the
  // file.
  if (runHotswapSettings == RunHotswapSettings.Never) {
    return
  }

  // waits until a hotswap service is available for the project root
  val hotswapService =
    queryNotNull { singleService(HotswapApi, projectRoot) }.first()

  val filesystem: Filesystem = requireNotNull(Filesystem.lookup(projectRoot.fileAddress.hostId)) {
    "Cannot find Filesystem for $projectRoot "
  }

  when (val readFileResult = filesystem.readFile(generatedFilesFilePath)) {
    is RpcResult.Failure -> {
      // A missing or unreadable listing is logged at debug level only, so nothing is reloaded and
      // no error is raised.
      logger.debug { "Unable to read generated_classes file: ${readFileResult.error.message}" }
      return
    }
    is RpcResult.Success -> {
      val generatedFilesOutput = readFileResult.value.decodeToStringUtf8()
      val generatedFiles = mutableMapOf<String, MutableSet<String>>()
      // Lines are consumed two at a time, each root line paired with the line after it.
      val lines = generatedFilesOutput.lines().listIterator()
      while (lines.hasNext()) {
        val rootLine = lines.next()
        val pathLine: String
        if (lines.hasNext()) {
          pathLine = lines.next()
        } else {
          logger.error("Expected generated files output to contain even number of lines")
          logger.debug { "Generated files output file:\n${generatedFilesOutput}" }
          // An unpaired last line stops parsing, but pairs already collected are still reloaded.
          break
        }

        if (!rootLine.startsWith(ROOT_PREFIX) || !pathLine.startsWith(PATH_PREFIX)) {
          logger.error(
            "Unexpected generated files output format. Expected " +
            "'$rootLine' to start with '$ROOT_PREFIX' and " +
            "'$pathLine' to start with '$PATH_PREFIX'")
          // Only this malformed pair is skipped, and parsing continues with the next two lines.
          continue
        }

        // For example, "root:/p" followed by "path:A.class" adds "A.class" to the set under "/p",
        // and a repeated path for the same root is stored once.
        generatedFiles.getOrPut(rootLine.drop(ROOT_PREFIX.length)) { hashSetOf() }
          .add(pathLine.drop(PATH_PREFIX.length))
      }

      if (generatedFiles.isEmpty()) {
        return
      }

      when (runHotswapSettings) {
        // Ask defers the reload by recording the project root, paths and provider in a shared
        // notification inside a change transaction.
        RunHotswapSettings.Ask -> change {
          shared {
            sharedNotification(HotswapRequestSharedNotificationPayloadEntity.new {
              it[HotswapRequestSharedNotificationPayloadEntity.ProjectRootEntityAttr] = projectRoot
              it[HotswapRequestSharedNotificationPayloadEntity.GeneratedPathsAttr] = generatedFiles
              it[HotswapRequestSharedNotificationPayloadEntity.HotswapServiceProviderAttr] = hotswapService.provider
            })
          }
        }
        else -> {
          // Every setting except Never and Ask reloads immediately, keyed by the project root's
          // id.
          hotswapService.api.reloadChangedClasses(projectRoot.id, generatedFiles)
        }
      }
    }
  }
}
