/*
 * Adds a CommonPlugin to the engine, which attaches it at once; FlutterActivity's onCreate calls
 * this.
 */
package io.flutter.plugins

import com.taldano.plugin.common.CommonPlugin
import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
  fun registerWith(flutterEngine: FlutterEngine) {
    flutterEngine.plugins.add(CommonPlugin())
  }
}
