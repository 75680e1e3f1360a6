// Stand-in for the Flutter engine's path helper (no registry here serves the embedding).
package io.flutter.util

import android.content.Context

/**
 * getDataDirectory returns filesDir in this stub, unlike Flutter, which returns a separate flutter
 * directory under the app's data.
 */
object PathUtils {
    /**
     * The app's own private files directory.
     */
    @JvmStatic
    fun getDataDirectory(context: Context): String = context.filesDir.path
}
