// Stand-in for the Flutter engine's activity hooks (no registry here serves the embedding): only the
// members that the plugins call.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/**
 * What the engine hands an ActivityAware plugin: the activity the Flutter view runs in.
 */
class ActivityPluginBinding(val activity: Activity)
