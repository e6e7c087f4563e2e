/*
 * Cuts cropRect, rounded to whole pixels, out of the decoded source image and writes it to
 * targetUri, returning that URI; any exception, such as a null targetUri, becomes the TaskResult's
 * error instead.
 */
package com.taldano.plugin.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri

class CropImageTask(
  private val context: Context,
  private val sourceUri: Uri,
  private val cropRect: RectF,
  private val targetUri: Uri?,
  private val targetFormat: Bitmap.CompressFormat,
  private val quality: Int
) {
  fun execute(): TaskResult<Uri> = TaskResult.of {
    val source = context.decodeBitmap(sourceUri)
    // RectF.round rounds each edge, so 3.0..8.0 gives left 3 and width 5; createBitmap throws if
    // the result reaches past the source.
    val rect = Rect().also { cropRect.round(it) }
    val cropped = Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height())
    context.writeBitmap(cropped, targetUri!!, targetFormat, quality)
    targetUri
  }
}
