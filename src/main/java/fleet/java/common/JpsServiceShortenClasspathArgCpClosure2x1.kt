package fleet.java.common

import java.io.File

// Turns a classpath entry into its file URL string.
internal object JpsServiceShortenClasspathArgCpClosure2x1 : (String) -> CharSequence {
  override fun invoke(path: String): CharSequence {
    return File(path).toURI().toURL().toString()
  }
}
