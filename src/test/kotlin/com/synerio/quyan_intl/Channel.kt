/*
 * Calls the plugin the way Dart would. call sends a MethodCall on CommonPlugin's channel with a
 * Reply as the result, then idles the main looper every 5 ms until the Reply is done or 10 seconds
 * pass. It returns the Reply either way, so a timed-out Reply has done false and no value.
 */
package com.synerio.quyan_intl

import android.os.Looper
import com.taldano.plugin.common.CommonPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

class Reply : MethodChannel.Result {
  /**
   * Volatile so that a reply written from another thread is seen by the polling loop in call.
   */
  @Volatile var done = false
  var value: Any? = null
  var errorCode: String? = null
  var errorMessage: String? = null

  override fun success(result: Any?) {
    value = result
    done = true
  }

  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    this.errorCode = errorCode
    this.errorMessage = errorMessage
    done = true
  }
}

fun MainActivity.call(method: String, arguments: Map<String, Any?>? = null): Reply {
  val reply = Reply()
  flutterEngine.binaryMessenger.send(CommonPlugin.CHANNEL_NAME, MethodCall(method, arguments), reply)
  val deadline = System.currentTimeMillis() + 10_000
  while (!reply.done && System.currentTimeMillis() < deadline) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(5)
  }
  return reply
}
