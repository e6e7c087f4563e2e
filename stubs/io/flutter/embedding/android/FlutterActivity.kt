// Stand-in for Flutter's FlutterActivity: makes an engine, registers the app's plugins, attaches them.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugins.GeneratedPluginRegistrant

open class FlutterActivity : Activity() {
  lateinit var flutterEngine: FlutterEngine

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    flutterEngine = FlutterEngine(this)
    GeneratedPluginRegistrant.registerWith(flutterEngine)
    activityAwarePlugins().forEach { it.onAttachedToActivity(ActivityPluginBinding(this)) }
  }

  /**
   * Unlike Flutter, which destroys the engine it created here, this stub never calls plugins'
   * onDetachedFromEngine.
   */
  override fun onDestroy() {
    activityAwarePlugins().forEach { it.onDetachedFromActivity() }
    super.onDestroy()
  }

  private fun activityAwarePlugins() = flutterEngine.plugins.filterIsInstance<ActivityAware>()
}
