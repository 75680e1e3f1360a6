// Stand-in for the Flutter engine's plugin interface (no registry here serves the embedding): only
// the members that the plugins call.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.TextureRegistry

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * What the engine hands a plugin on attach.
     */
    class FlutterPluginBinding(
            val applicationContext: Context,
            val binaryMessenger: BinaryMessenger,
            val textureRegistry: TextureRegistry
    )
}
