/*
 * Wraps a task's outcome: of runs the block and keeps either its value or the Exception it threw,
 * so isSuccessful holds exactly when nothing was caught, while Errors still propagate. The Context
 * helpers move bitmaps through the content resolver.
 */
package com.taldano.plugin.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException

class TaskResult<T>(val output: T? = null, val error: Exception? = null) {
  val isSuccessful: Boolean
    get() = error == null

  companion object {
    fun <T> of(task: () -> T): TaskResult<T> = try {
      TaskResult(output = task())
    } catch (e: Exception) {
      TaskResult(error = e)
    }
  }
}

internal fun Context.decodeBitmap(uri: Uri): Bitmap =
  contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    ?: throw IOException("Cannot decode image $uri")

internal fun Context.writeBitmap(bitmap: Bitmap, uri: Uri, format: Bitmap.CompressFormat, quality: Int) {
  contentResolver.openOutputStream(uri)!!.use { bitmap.compress(format, quality, it) }
}
