// Stand-in for Flutter's method channel: the messenger hands a call from the Dart side to the channel's handler.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun setMethodCallHandler(handler: MethodCallHandler) {
    messenger.handlers[name] = handler
  }

  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
  }
}

class BinaryMessenger {
  internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

  fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
    try {
      // With no handler, nothing answers here; Flutter replies empty, which Dart reports as a
      // missing plugin.
      handlers[channel]?.onMethodCall(call, result)
    } catch (e: RuntimeException) {
      result.error("error", e.message, null)
    }
  }
}
