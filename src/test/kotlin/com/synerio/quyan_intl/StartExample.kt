/*
 * Runs one channel call by hand instead of asserting anything. It sets up MainActivity and calls
 * the method named by the method system property, getPackageInfo by default, with the args JSON
 * object as arguments. It then prints the reply, the error or "no reply", followed by the URI of
 * any activity the call started.
 */
package com.synerio.quyan_intl

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val json = JSONObject(System.getProperty("args") ?: "{}")
    // JSON nulls become Kotlin null instead of JSONObject.NULL, while nested objects and arrays
    // stay JSON types.
    val arguments = json.keys().asSequence().associateWith { json.get(it).takeUnless { value -> value == JSONObject.NULL } }
    val reply = activity.call(System.getProperty("method") ?: "getPackageInfo", arguments)
    println(
      when {
        !reply.done -> "no reply"
        reply.errorCode != null -> "error ${reply.errorCode}: ${reply.errorMessage}"
        else -> "reply: ${reply.value}"
      }
    )
    shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { println("started: ${it.toUri(0)}") }
  }
}
