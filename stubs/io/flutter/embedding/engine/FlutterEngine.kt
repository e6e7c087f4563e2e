// Stand-in for Flutter's engine: a messenger and the plugins attached to it; runs no Dart.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
  val binaryMessenger = BinaryMessenger()
  val plugins = Plugins(FlutterPlugin.FlutterPluginBinding(context.applicationContext, binaryMessenger))

  class Plugins(private val binding: FlutterPlugin.FlutterPluginBinding) : Iterable<FlutterPlugin> {
    private val added = mutableListOf<FlutterPlugin>()

    fun add(plugin: FlutterPlugin) {
      // Duplicates attach twice; Flutter ignores repeat plugin classes.
      added.add(plugin)
      plugin.onAttachedToEngine(binding)
    }

    override fun iterator() = added.iterator()
  }
}
