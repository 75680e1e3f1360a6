/*
 * Routes the hand-renderer channel to at most one OpenGLInteractor. The create call takes a
 * surface texture from the engine, builds the interactor on it and answers with the texture id.
 * Every other control forwards its named arguments to that interactor, and dispose releases it.
 * Controls that arrive while no interactor exists do nothing but are still answered with
 * success(null).
 */
package lv.lanvito.hm_handerer_flative

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.view.TextureRegistry

/**
 * Flutter plugin that shows the hand renderer in a Flutter texture. Each method calls the matching
 * member of the current OpenGLInteractor, with the arguments by name; numbers from Dart arrive as
 * Double and Integer.
 */
class HmHandererFlativePlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var textureRegistry: TextureRegistry
    /**
     * Null before create and after dispose; the ?. calls below turn controls in those states into
     * no-ops.
     */
    private var interactor: OpenGLInteractor? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "hm_handerer_flative")
        channel.setMethodCallHandler(this)
        textureRegistry = flutterPluginBinding.textureRegistry
    }

    /**
     * A missing key makes the !! throw before anything reaches the interactor.
     */
    private fun MethodCall.float(key: String): Float = argument<Double>(key)!!.toFloat()

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "create" -> {
                // Each create registers a new texture, and its id is what the Dart side gets back.
                val textureEntry = textureRegistry.createSurfaceTexture()
                interactor = OpenGLInteractor(textureEntry, call.argument<Int>("width")!!,
                        call.argument<Int>("height")!!, call.argument<String>("assetsPath")!!)
                result.success(textureEntry.id())
                // Returns early so that the shared success(null) below is not sent a second time.
                return
            }
            "resize" -> interactor?.resize(call.argument<Int>("width")!!, call.argument<Int>("height")!!)
            "pan" -> interactor?.pan(call.float("x"), call.float("y"))
            "setPalmRotation" -> interactor?.setPalmRotation(call.float("x"), call.float("y"), call.float("z"), call.float("w"))
            "setLowerArmRotation" -> interactor?.setLowerArmRotation(call.float("x"), call.float("y"), call.float("z"), call.float("w"))
            "setCurrentHand" -> interactor?.setCurrentHand(call.argument<Boolean>("isRightHand")!!)
            "setCameraPosition" -> interactor?.setCameraPosition(call.float("x"), call.float("y"), call.float("z"))
            "dispose" -> {
                interactor?.dispose()
                // Cleared so that later controls and a second dispose go nowhere.
                interactor = null
            }
            else -> {
                result.notImplemented()
                // Returns so that an unknown method does not also reach success(null).
                return
            }
        }
        result.success(null)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
