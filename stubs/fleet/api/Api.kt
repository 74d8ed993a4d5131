// Stand-in for the host's file and platform API, working on this machine's disk through java.nio.
package fleet.api

import fleet.common.topology.Filesystem
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes

enum class Os { Unix, Windows }

val Os.isWindows: Boolean get() = this == Os.Windows

fun getPathSeparator(os: Os): String = if (os.isWindows) ";" else ":"

fun getLineSeparator(os: Os): String = if (os.isWindows) "\r\n" else "\n"

/** A path on one host; the stand-in's hosts all keep their files on this machine's disk. */
data class ProtocolPath(private val path: Path) {
  val name: String get() = path.fileName.toString()

  fun child(vararg names: String): ProtocolPath = child(names.toList())

  fun child(names: List<String>): ProtocolPath = ProtocolPath(names.fold(path, Path::resolve))

  fun joinToString(): String = path.toString()

  fun toNio(): Path = path

  companion object {
    fun of(path: String, os: Os): ProtocolPath = ProtocolPath(Path.of(path))

    fun isAbsolutePath(path: String, os: Os): Boolean = Path.of(path).isAbsolute
  }
}

data class FileAddress(val hostId: String, val path: ProtocolPath)

enum class OpenMode(val option: StandardOpenOption) { New(StandardOpenOption.CREATE_NEW) }

class RpcError(val cause: Exception)

val RpcError.message: String get() = cause.toString()

sealed class RpcResult<out T> {
  class Success<T>(val value: T) : RpcResult<T>()

  class Failure(val error: RpcError) : RpcResult<Nothing>()
}

fun <T> RpcResult<T>.unwrap(): T = when (this) {
  is RpcResult.Success -> value
  is RpcResult.Failure -> throw error.cause
}

private fun <T> io(action: () -> T): RpcResult<T> =
  try {
    RpcResult.Success(action())
  }
  catch (e: IOException) {
    RpcResult.Failure(RpcError(e))
  }

fun Filesystem.readFile(path: ProtocolPath): RpcResult<ByteArray> = io { Files.readAllBytes(path.toNio()) }

fun Filesystem.writeFileAndUnwrap(path: ProtocolPath, content: ByteArray, mode: OpenMode) {
  Files.write(path.toNio(), content, mode.option)
}

fun Filesystem.exists(path: ProtocolPath): Boolean = Files.exists(path.toNio())

fun Filesystem.fileAttributesOrNull(path: ProtocolPath): BasicFileAttributes? =
  io { Files.readAttributes(path.toNio(), BasicFileAttributes::class.java) }.let { (it as? RpcResult.Success)?.value }
