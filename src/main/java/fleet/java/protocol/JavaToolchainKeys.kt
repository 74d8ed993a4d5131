/*
 * Key under which a project root's Java home toolchain is stored.
 */
package fleet.java.protocol

import fleet.toolchain.common.api.ToolchainKey

val JAVA_HOME_TOOLCHAIN_KEY = ToolchainKey("java.home")
