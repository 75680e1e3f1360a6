/*
 * Wires the hm_sensor_flative Flutter channel and Android Bluetooth setup to the native bridge.
 * Engine attach opens the method channel and registers the shared Bluetooth state receiver, which
 * engine detach removes again. Activity attach builds a BleInteractor from the application context
 * and hands it to HmBluetoothJni, so native calls only reach Bluetooth after that point. The
 * activity detach and reattach callbacks only log.
 */
package lv.lanvito.hm_sensor_flative

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class HmSensorFlativePlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private lateinit var activity: Activity

    override fun onAttachedToEngine(
            flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
    ) {
        channel = MethodChannel(
                flutterPluginBinding.binaryMessenger,
                "hm_sensor_flative"
        )
        channel.setMethodCallHandler(this)
        // Registered on the application context with the shared instance, so onDetachedFromEngine
        // can unregister exactly this receiver.
        flutterPluginBinding.applicationContext.registerReceiver(
                BleStateReceiver.instance,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )
    }

    override fun onMethodCall(
            call: MethodCall,
            result: Result
    ) {
        // Only this method is answered; every other method name gets notImplemented.
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        binding.applicationContext.unregisterReceiver(BleStateReceiver.instance)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Log.d("HmSensorFlativePlugin", "onAttachedToActivity")
        this.activity = binding.activity
        this.context = activity.applicationContext
        // Every activity attach, including one after onDetachedFromActivity, builds a new
        // BleInteractor and replaces the previous controller.
        HmBluetoothJni.init(BleInteractor(context))
    }

    /**
     * Only logs; the controller set on attach stays in place.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        Log.d("HmSensorFlativePlugin", "onDetachedFromActivityForConfigChanges")
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        Log.d("HmSensorFlativePlugin", "onReattachedToActivityForConfigChanges")
    }

    override fun onDetachedFromActivity() {
        Log.d("HmSensorFlativePlugin", "onDetachedFromActivity")
    }
}
