import com.jetbrains.rhizomedb.Db
import fleet.api.FileAddress
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.getPathSeparator
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.notifications.sharedNotifications
import fleet.common.services.HotswapServiceStandIn
import fleet.common.services.ProjectModelServiceStandIn
import fleet.common.topology.Filesystem
import fleet.common.topology.ServiceProviderEntity
import fleet.java.common.HotswapRequestSharedNotificationPayloadEntity
import fleet.java.common.HotswapServiceEntityTypeProvider
import fleet.java.common.RunHotswapSettings
import fleet.java.common.ShortenClasspathMode
import fleet.java.common.addToCp
import fleet.java.common.getDefaultShortenClasspathMode
import fleet.java.common.getRuntimeClasspathFromBackend
import fleet.java.common.maybeReloadChangedClasses
import fleet.java.common.removeFromCp
import fleet.java.common.service
import fleet.java.protocol.HotswapApi
import fleet.java.protocol.JAVA_HOME_TOOLCHAIN_KEY
import fleet.java.protocol.JvmProjectModelApi
import fleet.java.protocol.JvmSourceSetId
import fleet.rpc.core.Blob
import fleet.toolchain.common.api.Toolchain
import fleet.toolchain.common.api.toolchains
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
  // Arguments after the fourth are JVM options for addToCp.
  require(args.size >= 4) { "Usage: LISTING SETTING MODE CLASSPATH [OPTION...]" }
  val (listing, setting, mode, classpath) = args
  val host = "local"
  // Any os.name not starting with Windows counts as Unix, which picks the colon separator.
  val os = if (System.getProperty("os.name").startsWith("Windows")) Os.Windows else Os.Unix
  val separator = getPathSeparator(os)
  // This must come before the reload: under Ask, creating the request entity fails with
  // IllegalStateException while its type is unregistered.
  Db.register(HotswapServiceEntityTypeProvider)
  // maybeReloadChangedClasses looks the root's host up here and throws if it is missing.
  Filesystem.hosts[host] = Filesystem(host, os)
  // Empty segments are dropped, so "a.jar::b.jar" gives two entries.
  val entries = classpath.split(separator).filter { it.isNotEmpty() }.map { FileAddress(host, ProtocolPath.of(it, os)) }
  val provider = ServiceProviderEntity(mapOf(HotswapApi to HotswapServiceStandIn(), JvmProjectModelApi to ProjectModelServiceStandIn(entries)))
  val workingDir = FileAddress(host, ProtocolPath.of(System.getProperty("user.dir"), os))
  val root = SharedProjectRootEntity(workingDir.path.joinToString(), workingDir, listOf(provider))
  Db.add(root)
  toolchains[JAVA_HOME_TOOLCHAIN_KEY to root] = Toolchain(FileAddress(host, ProtocolPath.of(System.getProperty("java.home"), os)))

  // SETTING must be an exact RunHotswapSettings name, or valueOf throws.
  maybeReloadChangedClasses(root, ProtocolPath.of(listing, os), RunHotswapSettings.valueOf(setting))
  // Only Ask leaves requests here, and this loop accepts each one.
  for (request in sharedNotifications.filterIsInstance<HotswapRequestSharedNotificationPayloadEntity>()) {
    println("asked to reload ${request.generatedPaths}; accepted")
    request.service.reloadChangedClasses(request.projectRootEntity.id, request.generatedPaths)
  }

  // Unlimited capacity lets every progress line be sent before anything reads it.
  val output = Channel<Blob>(Channel.UNLIMITED)
  val runtimeClasspath = getRuntimeClasspathFromBackend(workingDir, JvmSourceSetId("main", "main"), false, output)
  // Closing the channel after the call lets the loop below end once the buffered lines are read.
  output.close()
  for (line in output) println("progress: ${line.value.decodeToString()}")
  println("runtime classpath: $runtimeClasspath")

  val shortenMode = if (mode == "default") getDefaultShortenClasspathMode(root) else ShortenClasspathMode.valueOf(mode)
  println("shorten mode: $shortenMode")
  val options = args.drop(4)
  val added = addToCp(options, runtimeClasspath.orEmpty().joinToString(separator), workingDir, false, shortenMode)
  println("addToCp: $added")
  println("removeFromCp: ${removeFromCp(added.orEmpty(), runtimeClasspath, separator)}")
}
