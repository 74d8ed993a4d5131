package fleet.java.common

import com.jetbrains.rhizomedb.Db
import fleet.api.FileAddress
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.notifications.sharedNotifications
import fleet.common.services.HotswapServiceStandIn
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.settings.SettingsLocation.HOST
import fleet.common.settings.SettingsLocation.PROJECT
import fleet.common.topology.Filesystem
import fleet.common.topology.ServiceProviderEntity
import fleet.java.protocol.HotswapApi
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class HotswapTest {
  private val dir = Files.createTempDirectory("hotswap")
  private val reports = mutableListOf<String>()
  private val provider = ServiceProviderEntity(mapOf(HotswapApi to HotswapServiceStandIn(reports::add)))
  private val root = SharedProjectRootEntity("root", FileAddress("local", ProtocolPath(dir)), listOf(provider))

  init {
    Filesystem.hosts["local"] = Filesystem("local", Os.Unix)
    Db.add(root)
    // The list is global and would carry requests between tests, which would break single() below.
    sharedNotifications.clear()
  }

  private fun listing(text: String) = ProtocolPath(Files.writeString(dir.resolve("listing"), text))

  private fun reload(listing: ProtocolPath, setting: RunHotswapSettings) = runBlocking {
    // A reload that waits forever for a service fails after five seconds instead of hanging.
    withTimeout(5000) { maybeReloadChangedClasses(root, listing, setting) }
  }

  @Test
  fun `Always reloads the paths grouped by root at once`() {
    // The repeated /p and A.class pair is kept once, and the paths are grouped by root under the
    // id "root".
    reload(listing("root:/p\npath:A.class\nroot:/p\npath:A.class\nroot:/q\npath:B.class"), RunHotswapSettings.Always)
    assertEquals(listOf("reload root: {/p=[A.class], /q=[B.class]}"), reports)
  }

  @Test
  fun `Ask stores a request that reloads through the stored provider when acted on`() = runBlocking {
    // Registration must come first, because Ask creates the request entity.
    Db.register(HotswapServiceEntityTypeProvider)
    reload(listing("root:/p\npath:A.class"), RunHotswapSettings.Ask)
    assertEquals(listOf<String>(), reports)
    val request = sharedNotifications.single() as HotswapRequestSharedNotificationPayloadEntity
    assertSame(root, request.projectRootEntity)
    assertSame(provider, request.hotswapServiceProvider)
    // Acting on the request reloads through the provider stored in it.
    request.service.reloadChangedClasses(request.projectRootEntity.id, request.generatedPaths)
    assertEquals(listOf("reload root: {/p=[A.class]}"), reports)
  }

  @Test
  fun `the request entity type is registered through its provider`() {
    // Db is global, so this removes the registration until a test registers again.
    Db.entityTypes.clear()
    assertThrows<IllegalStateException> { reload(listing("root:/p\npath:A.class"), RunHotswapSettings.Ask) }
    Db.register(HotswapServiceEntityTypeProvider)
    reload(listing("root:/p\npath:A.class"), RunHotswapSettings.Ask)
    assertEquals(1, sharedNotifications.size)
  }

  @Test
  fun `Never neither waits for a service nor reads the listing`() = runBlocking {
    // A root with no providers would make any service query wait until the timeout, and the
    // listing does not exist.
    val bare = SharedProjectRootEntity("bare", root.fileAddress, listOf())
    withTimeout(5000) { maybeReloadChangedClasses(bare, ProtocolPath(dir.resolve("missing")), RunHotswapSettings.Never) }
  }

  @Test
  fun `bad listings reload only their well-formed pairs`() {
    reload(ProtocolPath(dir.resolve("missing")), RunHotswapSettings.Always)
    // The root:/p and bad pair is skipped, and the next pair is still used.
    reload(listing("root:/p\nbad\nroot:/q\npath:B.class"), RunHotswapSettings.Always)
    // The unpaired root:/q line stops parsing after the /p pair has been collected.
    reload(listing("root:/p\npath:A.class\nroot:/q"), RunHotswapSettings.Always)
    // Both lines carry the wrong prefix, so nothing is collected and no reload happens.
    reload(listing("path:C.class\nroot:/r"), RunHotswapSettings.Always)
    assertEquals(listOf("reload root: {/q=[B.class]}", "reload root: {/p=[A.class]}"), reports)
  }

  /**
   * Compares the id, default and locations, then round-trips the value through the key's
   * serializer.
   */
  private fun <T> assertKey(key: SettingsKey<T>, id: String, default: T, value: T, json: String, vararg locations: SettingsLocation) {
    assertEquals(id, key.id)
    assertEquals(default, key.defaultValue)
    assertEquals(setOf(*locations), key.locations)
    assertEquals(json, Json.encodeToString(key.type, value))
    assertEquals(value, Json.decodeFromString(key.type, json))
  }

  @Test
  fun `settings keys carry their ids, defaults, locations and serializers`() {
    // The enum is stored as its name, and this key is for the project only.
    assertKey(reloadClassesAfterCompilationSettingsKey, "java.debugger.reloadClassesAfterCompilation",
              RunHotswapSettings.Ask, RunHotswapSettings.Never, "\"Never\"", PROJECT)
    // The VM options and log path keys can be set per host as well as per project.
    assertKey(JpsSettings.additionalVmOptionsSettingKey, "jps.build.additionalVmOptions",
              listOf(), listOf("-Xmx1g"), "[\"-Xmx1g\"]", PROJECT, HOST)
    assertKey(JpsSettings.buildLogPathSettingKey, "jps.build.logPath", "", "/log", "\"/log\"", PROJECT, HOST)
    assertKey(JpsSettings.junitDefaultVmOptionsSettingKey, "intellij.junit.default.vm.options", "", "-ea", "\"-ea\"", PROJECT)
  }

  @Test
  fun `a Java runtime is written as its setting and read back`() {
    assertEquals("{\"path\":\"/jdk\",\"name\":\"17\"}", Json.encodeToString(JavaRuntime.SettingSerializer, JavaRuntime("/jdk", "17")))
    // A missing name is accepted when reading, which gives the same runtime as one built from the
    // path alone.
    assertEquals(JavaRuntime("/jdk"), Json.decodeFromString(JavaRuntime.SettingSerializer, "{\"path\":\"/jdk\"}"))
  }
}
