package fleet.java.common

import java.io.File

// Turns a classpath entry into its file URL string.
internal object ClasspathEntryToFileUrl : (String) -> CharSequence {
  override fun invoke(path: String): CharSequence {
    return File(path).toURI().toURL().toString()
  }
}
