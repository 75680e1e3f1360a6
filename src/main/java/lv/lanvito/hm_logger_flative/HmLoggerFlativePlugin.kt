/*
 * Flutter plugin that sets up native logging when it attaches to an engine. It creates a lib_logs
 * directory under the app's data directory and passes that path to the native library through
 * HmLoggerJni. It also answers one method-channel call, getPlatformVersion, with the Android
 * release string; any other method gets notImplemented. Detaching only removes the channel
 * handler.
 */
package lv.lanvito.hm_logger_flative

import android.content.Context
import android.os.Build
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.util.PathUtils
import java.nio.file.Files
import java.nio.file.Paths

class HmLoggerFlativePlugin: FlutterPlugin, MethodCallHandler {
  private lateinit var channel : MethodChannel
  private lateinit var context : Context

  private fun initializeLogger(context: Context) {
    val appFilesDirectory = PathUtils.getDataDirectory(context)
    // The path keeps its trailing slash when it is passed to native code.
    val path = "$appFilesDirectory/lib_logs/"
    Log.i("HmLog", "Initializing logger path $path")
    // The native logger expects the log directory to exist already
    Files.createDirectories(Paths.get(path))
    // First use of the HmLoggerJni object runs its init block, which loads the native library
    // before this call.
    HmLoggerJni.initializePath(path)
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "hm_logger_flative")
    channel.setMethodCallHandler(this)

    // The application context is kept rather than an activity, so it stays valid for the engine's
    // lifetime.
    context = flutterPluginBinding.applicationContext
    initializeLogger(context)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${Build.VERSION.RELEASE}")
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }
}
