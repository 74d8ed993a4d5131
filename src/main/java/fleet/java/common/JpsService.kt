/*
 * Fetches a source set's runtime classpath from the JVM project model service and edits JVM launch
 * option lists to add or remove classpath entries. addToCp merges new entries into an existing
 * -cp/-classpath value, into a copy of an @ argument file, or appends a new -cp pair. It then
 * passes the result to shortenClasspathArg, which may move the value into a manifest-only jar or
 * an argument file in a temp directory. getDefaultShortenClasspathMode chooses that mode from the
 * host OS and the project's JAVA_HOME toolchain. Every lookup expects the classpath value right
 * after its flag.
 */
package fleet.java.common

import fleet.api.FileAddress
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.exists
import fleet.api.fileAttributesOrNull
import fleet.api.getLineSeparator
import fleet.api.getPathSeparator
import fleet.api.isWindows
import fleet.api.OpenMode
import fleet.api.readFile
import fleet.api.unwrap
import fleet.api.writeFileAndUnwrap
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.findProjectRoots
import fleet.common.services.singleService
import fleet.common.topology.Filesystem
import fleet.java.protocol.JAVA_HOME_TOOLCHAIN_KEY
import fleet.java.protocol.JvmProjectModelApi
import fleet.java.protocol.JvmSourceSetId
import fleet.rpc.core.Blob
import fleet.toolchain.common.api.get
import fleet.util.channels.channels
import fleet.util.logging.KLogger
import java.nio.file.Files
import java.util.jar.Attributes
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import java.util.zip.ZipEntry
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.consume
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList

private val logger: KLogger by lazy(JpsServiceLoggerFactory)

/**
 * Returns null when no project root for projectRootDir offers a JvmProjectModelApi service;
 * otherwise it forwards backend text messages to output and returns the collected classpath
 * entries.
 */
suspend fun getRuntimeClasspathFromBackend(
  projectRootDir: FileAddress,
  module: JvmSourceSetId,
  includeTests: Boolean,
  output: SendChannel<Blob>? = null,
): List<String>? {

  // Take the first project root for projectRootDir that has a JvmProjectModelApi service.
  val (projectRoot, projectModelService) = findProjectRoots(projectRootDir).firstNotNullOfOrNull { projectRootEntity ->
    singleService(JvmProjectModelApi, projectRootEntity)?.let {
      Pair(projectRootEntity, it)
    }
  } ?: return null

  // An unlimited buffer lets the backend send messages without suspending before the drain below
  // starts.
  val (produceChannel, consumeChannel) = channels<String>(Channel.UNLIMITED)

  // consume cancels the consumer channel when the block ends, whether it returns or throws.
  return consumeChannel.consume {
    val moduleRuntimeClasspath = projectModelService.api.getSourceSetRuntimeClasspath(
      projectRoot.id,
      module,
      includeTests,
      produceChannel
    )

    // This completes only once the backend closes the producer side, so all messages are forwarded
    // as UTF-8 bytes before any classpath entry is mapped.
    consumeChannel.consumeAsFlow().collect { entryMessage ->
      output?.send(Blob(value = entryMessage.encodeToByteArray()))
    }

    // maps the classpath entries, dropping those that map to null
    flow<String> {
      moduleRuntimeClasspath.collect(
        SameHostPathCollector(this, projectRootDir)
      )
    }.toList()
  }
}

/**
 * Example with separator ":": options [-cp, a:b, Main] and entries [a] give [-cp, b, Main], while
 * entries [a, b] give [Main]. A null or empty list, or a missing flag, returns options unchanged.
 */
fun removeFromCp(options: List<String>, entriesToRemove: List<String>?, pathSeparator: String): List<String> {
  if (entriesToRemove == null || entriesToRemove.isEmpty()) return options

  val indexOfClasspathInArgs = options.classpathIndex()
  if (indexOfClasspathInArgs == -1) return options
  val pathsToDelete = entriesToRemove.toSet()

  val filteredClasspathEntries = options[indexOfClasspathInArgs + 1].split(pathSeparator).filter {
    !pathsToDelete.contains(it)
  }
  val resultArgs = options.toMutableList()
  // The value is removed before the flag so the flag's index is still valid for the second
  // removal.
  if (filteredClasspathEntries.isEmpty()) {
    resultArgs.removeAt(indexOfClasspathInArgs + 1)
    resultArgs.removeAt(indexOfClasspathInArgs)
  }
  else {
    resultArgs[indexOfClasspathInArgs + 1] = filteredClasspathEntries.joinToString(pathSeparator)
  }
  return resultArgs
}

suspend fun getDefaultShortenClasspathMode(projectRoot: SharedProjectRootEntity): ShortenClasspathMode {
  // Throws IllegalArgumentException when the project root's host has no Filesystem.
  val filesystem = requireNotNull(Filesystem.lookup(projectRoot.fileAddress.hostId)) {
    "Cannot find Filesystem for ${projectRoot.fileAddress} "
  }
  // Off Windows the classpath is left as is. On Windows an argument file is used when the runtime
  // is modular, and a manifest jar otherwise.
  if (!filesystem.os.isWindows) {
    return ShortenClasspathMode.NONE
  }
  else {
    return if (filesystem.isModularRuntime(projectRoot)) {
      ShortenClasspathMode.ARGS_FILE
    }
    else {
      ShortenClasspathMode.MANIFEST
    }
  }
}

/**
 * Counts JAVA_HOME as modular if it has lib/jrt-fs.jar or a modules/java.base directory. It is
 * false when the toolchain has no path.
 */
private suspend fun Filesystem.isModularRuntime(projectRoot: SharedProjectRootEntity): Boolean {
  val javaHome = get(JAVA_HOME_TOOLCHAIN_KEY, projectRoot)
  val path = javaHome?.fileAddress?.path ?: return false
  return exists(path.child("lib", "jrt-fs.jar")) ||
         fileAttributesOrNull(path.child("modules", "java.base")).let { it != null && it.isDirectory }
}


/**
 * Adds `classpath` to `options` either as an argument file or into `-classpath` arg, no matter if there was already such argument in options or not
 */
suspend fun addToCp(
  options: List<String>, classpath: String, workingDir: FileAddress, useModulePath: Boolean,
  defaultShortenClasspathMode: ShortenClasspathMode,
): List<String>? {
  val filesystem = requireNotNull(Filesystem.lookup(workingDir.hostId)) { "Cannot find Filesystem for $workingDir " }
  // Only the first option that starts with '@' is treated as the argument file.
  val indexOfFileArgs = options.indexOfFirst { it.startsWith('@') }
  val indexOfClasspathInArgs = options.classpathIndex()
  // Set only by the two branches that reach shortenClasspathArg. The argument file branch returns
  // early.
  var indexOfClasspath: Int
  val modifiedOptions: List<String> = when {
    // The original argument file is read but never changed. A merged copy with the same name is
    // written to a new temp directory, and the @ option is pointed at it. This is the only branch
    // that reads useModulePath.
    indexOfFileArgs != -1 && indexOfClasspathInArgs == -1 -> {
      // there is an arg file and no classpath arg: modify a copy of that arg file
      val argFilePath = options[indexOfFileArgs].substring(1).let { fileName ->
        if (ProtocolPath.isAbsolutePath(fileName, filesystem.os)) {
          ProtocolPath.of(fileName, filesystem.os)
        }
        else {
          // relative arg file paths are resolved against the working directory
          workingDir.path.child(fileName.split("/"))
        }
      }
      val lines = filesystem.readFile(argFilePath).unwrap().decodeToString().lines().toMutableList()
      // If the file already has a classpath flag, its next line is merged. Otherwise the flag and
      // the value are appended as two new lines.
      val classPathIndex = lines.classpathIndex()
      if (classPathIndex == -1) {
        lines.add(if (useModulePath) "--module-path" else "-classpath")
        lines.add(classpath)
      } else lines[classPathIndex + 1] = mergeClassPath(lines[classPathIndex + 1], classpath, filesystem.os)

      val targetFolder = filesystem.createTempDir()
      val newArgFile = targetFolder.child(argFilePath.name)
      filesystem.writeFileAndUnwrap(newArgFile, lines.joinToString(separator = getLineSeparator(filesystem.os)).encodeToByteArray(), mode = OpenMode.New)
      return options.toMutableList().apply {
        removeAt(indexOfFileArgs)
        add(indexOfFileArgs, "@${newArgFile.joinToString()}")
      }
    }
    indexOfClasspathInArgs != -1 -> {
      indexOfClasspath = indexOfClasspathInArgs
      options.toMutableList().apply {
        this[indexOfClasspath + 1] = mergeClassPath(this[indexOfClasspath + 1], classpath, filesystem.os)
      }
    }
    else -> {
      indexOfClasspath = options.size
      // indexOfClasspath is the old size, which is the position of the appended -cp.
      options + listOf("-cp", classpath)
    }
  }
  return shortenClasspathArg(modifiedOptions, defaultShortenClasspathMode, filesystem, indexOfClasspath)
}

private suspend fun shortenClasspathArg(
  modifiedOptions: List<String>,
  shortenClasspathMode: ShortenClasspathMode,
  filesystem: Filesystem,
  indexOfClasspath: Int,
): List<String> {

  // Skips shortening unless a non-empty value follows the flag.
  if (indexOfClasspath < 0 || indexOfClasspath >= modifiedOptions.size - 1 || modifiedOptions[indexOfClasspath + 1].isEmpty()) {
    return modifiedOptions
  }

  when (shortenClasspathMode) {
    ShortenClasspathMode.NONE -> {
      return modifiedOptions
    }
    ShortenClasspathMode.MANIFEST -> {
      val targetFolder = filesystem.createTempDir()
      val fileManifest = targetFolder.child("classpath.jar")

      val manifest = Manifest().apply {
        mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
      }
      // Class-Path takes space-separated URLs, so each path-separated entry is converted by
      // ClasspathEntryToFileUrl. JarOutputStream writes the manifest itself, and the only other
      // entry is META-INF/.
      manifest.mainAttributes.putValue("Class-Path",
                                       modifiedOptions[indexOfClasspath + 1].split(getPathSeparator(filesystem.os))
                                         .joinToString(" ", transform = ClasspathEntryToFileUrl))


      JarOutputStream(Files.newOutputStream(fileManifest.toNio()), manifest).use { jarOutputStream ->
        jarOutputStream.putNextEntry(ZipEntry("META-INF/"))
      }

      // The flag stays and its value becomes the jar path, so -cp a;b becomes -cp
      // <temp>/classpath.jar.
      return modifiedOptions.toMutableList().apply {
        this[indexOfClasspath + 1] = fileManifest.joinToString()
      }
    }

    ShortenClasspathMode.ARGS_FILE -> {
      val targetFolder = filesystem.createTempDir()
      val newArgFile = targetFolder.child("argFile")
      // The file holds -cp and the classpath on separate lines. The value is removed first, then
      // the flag slot becomes the @ reference, so [-cp, a;b, Main] becomes [@<temp>/argFile,
      // Main].
      filesystem.writeFileAndUnwrap(newArgFile, "-cp${getLineSeparator(filesystem.os)}${modifiedOptions[indexOfClasspath + 1]}".encodeToByteArray(), mode = OpenMode.New)
      return modifiedOptions.toMutableList().apply {
        removeAt(indexOfClasspath + 1)
        this[indexOfClasspath] = "@${newArgFile.joinToString()}"
      }
    }
  }
}

/**
 * New entries come first, followed by old entries not among them, in their original order. For
 * example, old a:b and new b:c give b:c:a.
 */
private fun mergeClassPath(oldClassPath: String, newClassPath: String, os: Os): String {
  val newClassPathEntries = newClassPath.split(getPathSeparator(os))
  val newPathSet = newClassPathEntries.toSet()
  val oldClassPathEntries = oldClassPath.split(getPathSeparator(os)).filterNot {
    newPathSet.contains(it)
  }
  return newClassPathEntries.plus(oldClassPathEntries).joinToString(getPathSeparator(os))
}

/**
 * -cp is looked up first, so it wins when both flags are present, whichever comes first.
 */
private fun List<String>.classpathIndex(): Int {
  val cpIndex = indexOf("-cp")
  if (cpIndex != -1) return cpIndex
  return indexOf("-classpath")
}
