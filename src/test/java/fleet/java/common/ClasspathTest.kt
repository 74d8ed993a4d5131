package fleet.java.common

import com.jetbrains.rhizomedb.Db
import fleet.api.FileAddress
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.services.ProjectModelServiceStandIn
import fleet.common.topology.Filesystem
import fleet.common.topology.ServiceProviderEntity
import fleet.java.common.ShortenClasspathMode.ARGS_FILE
import fleet.java.common.ShortenClasspathMode.MANIFEST
import fleet.java.common.ShortenClasspathMode.NONE
import fleet.java.protocol.JAVA_HOME_TOOLCHAIN_KEY
import fleet.java.protocol.JvmProjectModelApi
import fleet.java.protocol.JvmSourceSetId
import fleet.rpc.core.Blob
import fleet.toolchain.common.api.Toolchain
import fleet.toolchain.common.api.toolchains
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.JarFile
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ClasspathTest {
  /**
   * JUnit creates a new instance for each test by default, so each test gets its own directory.
   */
  private val dir = Files.createTempDirectory("classpath")
  private val unixDir = FileAddress("unix", ProtocolPath(dir))
  private val windowsDir = FileAddress("windows", ProtocolPath(dir))

  /**
   * Only these two hosts are registered, so a directory on any other host, such as "nowhere"
   * below, fails the lookup.
   */
  init {
    Filesystem.hosts["unix"] = Filesystem("unix", Os.Unix)
    Filesystem.hosts["windows"] = Filesystem("windows", Os.Windows)
  }

  /**
   * Moves mode to third place, and the !! turns a null result into a test failure.
   */
  private fun addToCp(options: List<String>, classpath: String, mode: ShortenClasspathMode, workingDir: FileAddress = unixDir,
                      useModulePath: Boolean = false) = runBlocking { addToCp(options, classpath, workingDir, useModulePath, mode)!! }

  private fun read(option: String) = Files.readString(Path.of(option.removePrefix("@")))

  @Test
  fun `the runtime classpath comes from the first root offering the project model, on its host only`() = runBlocking {
    val entries = listOf(FileAddress("unix", ProtocolPath(dir.resolve("a.jar"))), FileAddress("other", ProtocolPath.of("/b.jar", Os.Unix)))
    Db.add(SharedProjectRootEntity("bare", unixDir, listOf()))
    Db.add(SharedProjectRootEntity("bare", windowsDir, listOf()))
    // The two bare roots have no providers, so only this root serves the project model.
    Db.add(SharedProjectRootEntity("root", unixDir, listOf(ServiceProviderEntity(mapOf(JvmProjectModelApi to ProjectModelServiceStandIn(entries))))))
    val output = Channel<Blob>(Channel.UNLIMITED)
    // Only the entry on the working directory's host is returned, while progress lines cover both
    // entries.
    assertEquals(listOf("$dir/a.jar"), getRuntimeClasspathFromBackend(unixDir, JvmSourceSetId("m", "main"), false, output))
    output.close()
    assertEquals(listOf("resolved unix:$dir/a.jar", "resolved other:/b.jar"), output.toList().map { it.value.decodeToString() })
    assertNull(getRuntimeClasspathFromBackend(windowsDir, JvmSourceSetId("m", "main"), false))
  }

  @Test
  fun `the classpath goes first into -cp or -classpath, or is appended`() {
    // Prepending "a:b" to "b:c" gives "a:b:c", so an entry already present is not repeated.
    assertEquals(listOf("-cp", "a:b:c", "Main"), addToCp(listOf("-cp", "b:c", "Main"), "a:b", NONE))
    assertEquals(listOf("-classpath", "a;c"), addToCp(listOf("-classpath", "c"), "a", NONE, windowsDir))
    assertEquals(listOf("Main", "-cp", "a"), addToCp(listOf("Main"), "a", NONE))
    assertThrows<IllegalArgumentException> { addToCp(listOf(), "a", NONE, FileAddress("nowhere", ProtocolPath(dir))) }
      .also { assertTrue(it.message!!.contains("nowhere")) }
  }

  @Test
  fun `an argument file is copied with the classpath and never shortened`() {
    Files.writeString(dir.resolve("args"), "-Xss1m\n-cp\nold")
    // The @args option becomes a copy whose -cp gains the new entry first, even under MANIFEST,
    // and the original file stays unchanged.
    val options = addToCp(listOf("@args", "Main"), "new", MANIFEST)
    assertEquals("-Xss1m\n-cp\nnew:old", read(options[0]))
    assertEquals("Main", options[1])
    assertEquals("-Xss1m\n-cp\nold", Files.readString(dir.resolve("args")))
    Files.writeString(dir.resolve("modular"), "-Xss1m")
    // On Windows the copy's lines end in CRLF, and a module path option is appended when the file
    // has none.
    assertEquals("-Xss1m\r\n--module-path\r\nnew", read(addToCp(listOf("@$dir/modular"), "new", NONE, windowsDir, true)[0]))
  }

  @Test
  fun `the classpath is shortened into a manifest jar or an argument file`() {
    val jar = addToCp(listOf("-cp", "/lib/b.jar"), "/lib/a.jar", MANIFEST)
    assertEquals("-cp", jar[0])
    // Class-Path lists file URLs joined by spaces, with the new entries first.
    JarFile(jar[1]).use { assertEquals("file:/lib/a.jar file:/lib/b.jar", it.manifest.mainAttributes.getValue("Class-Path")) }
    val argFile = addToCp(listOf("-classpath", "b", "Main"), "a", ARGS_FILE, windowsDir)
    assertEquals("Main", argFile[1])
    // One argument file written with -cp replaces the -classpath option and its value.
    assertEquals("-cp\r\na;b", read(argFile[0]))
  }

  private fun defaultMode(hostId: String, javaHome: Path?) = runBlocking {
    val root = SharedProjectRootEntity("root", FileAddress(hostId, ProtocolPath(dir)), listOf())
    if (javaHome != null) toolchains[JAVA_HOME_TOOLCHAIN_KEY to root] = Toolchain(FileAddress(hostId, ProtocolPath(javaHome)))
    // Each call builds a fresh root, so with no Java home no toolchain is stored for it.
    getDefaultShortenClasspathMode(root)
  }

  @Test
  fun `the default mode shortens on Windows by the kind of Java home`() {
    val jrtFs = Files.createDirectories(dir.resolve("jrt/lib")).let { Files.createFile(it.resolve("jrt-fs.jar")) }.parent.parent
    val image = Files.createDirectories(dir.resolve("image/modules/java.base")).parent.parent
    val fileNotFolder = Files.createDirectories(dir.resolve("file/modules")).let { Files.createFile(it.resolve("java.base")) }.parent.parent
    // Unix gives NONE for any Java home, while Windows gives ARGS_FILE for the first two layouts
    // and MANIFEST for the file layout or no toolchain.
    assertEquals(NONE, defaultMode("unix", jrtFs))
    assertEquals(ARGS_FILE, defaultMode("windows", jrtFs))
    assertEquals(ARGS_FILE, defaultMode("windows", image))
    assertEquals(MANIFEST, defaultMode("windows", fileNotFolder))
    assertEquals(MANIFEST, defaultMode("windows", null))
  }

  @Test
  fun `entries are removed from the classpath option, and the option with its last entry`() {
    assertEquals(listOf("-cp", "c", "Main"), removeFromCp(listOf("-cp", "a:c", "Main"), listOf("a"), ":"))
    // When every entry goes, the option and its value are dropped too.
    assertEquals(listOf("Main"), removeFromCp(listOf("-classpath", "a;b", "Main"), listOf("a", "b"), ";"))
    val noClasspath = listOf("-Xmx1g")
    // assertSame shows the very same list comes back when there is no classpath option or nothing
    // to remove.
    assertSame(noClasspath, removeFromCp(noClasspath, listOf("a"), ":"))
    val options = listOf("-cp", "a")
    assertSame(options, removeFromCp(options, listOf(), ":"))
  }
}
