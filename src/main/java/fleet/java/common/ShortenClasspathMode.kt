/*
 * Passes the classpath as is, in a manifest jar, or in an argument file.
 */
package fleet.java.common

enum class ShortenClasspathMode {
  NONE,
  MANIFEST,
  ARGS_FILE,
}
