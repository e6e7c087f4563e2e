/*
 * Declares the app's Android entry activity, inheriting all Flutter hosting behavior from
 * FlutterActivity unchanged.
 */
package com.synerio.quyan_intl

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
