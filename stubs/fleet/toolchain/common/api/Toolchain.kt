// Stand-in for the host's toolchains of a project root.
package fleet.toolchain.common.api

import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity

class ToolchainKey(val id: String)

class Toolchain(val fileAddress: FileAddress?)

val toolchains = mutableMapOf<Pair<ToolchainKey, SharedProjectRootEntity>, Toolchain>()

fun get(key: ToolchainKey, projectRoot: SharedProjectRootEntity): Toolchain? = toolchains[key to projectRoot]
