// Stand-in for the Flutter engine's method channels (no registry here serves the embedding): the
// members that the plugins call, and send, the engine-side delivery of a call from Dart.
package io.flutter.plugin.common

/**
 * Routes method calls by channel name to the handler set on that channel.
 */
class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * Delivers a call to the channel's handler; with none set, the call is not implemented.
     */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }
}

/**
 * A call from Dart: the method name and its arguments, a map when they are named.
 */
class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Arguments that are neither null nor a map give null from argument in this stub, unlike
     * Flutter's MethodCall, which reads JSONObject arguments and throws ClassCastException for
     * others.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMethodCallHandler(name, handler)
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }
}
