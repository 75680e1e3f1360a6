/*
 * Plays the engine side for plugin tests: one messenger and one texture registry go into the
 * plugin binding. The call method sends a MethodCall by channel name and returns what the handler
 * answered.
 */
package lv.lanvito

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry

/**
 * The engine's part, played under Robolectric: attaches plugins through the stand-in binding and
 * sends them method calls as Dart would.
 */
class FlutterHost(context: Context) {
    val messenger = BinaryMessenger()
    val textures = TextureRegistry()
    val binding = FlutterPlugin.FlutterPluginBinding(context, messenger, textures)

    /**
     * Sends a call and gives its answer, or [NOT_IMPLEMENTED].
     */
    fun call(channel: String, method: String, arguments: Any? = null): Any? {
        // The caller sees only an answer given before send returns; otherwise null comes back.
        var answer: Any? = null
        messenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { answer = NOT_IMPLEMENTED }
        })
        return answer
    }

    companion object {
        /**
         * A plain string, so a test can compare it with whatever success returned.
         */
        const val NOT_IMPLEMENTED = "notImplemented"
    }
}
