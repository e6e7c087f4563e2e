/*
 * Scales the watermark to ratio times the source width, keeping its aspect ratio, and places it at
 * one of five named spots inset by offset pixels. It draws the watermark with filtering onto a
 * mutable ARGB copy of the source and writes that copy to targetUri at quality 90.
 */
package com.taldano.plugin.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri

class WatermarkTask(
  private val context: Context,
  private val srcUri: Uri,
  private val watermarkUri: Uri,
  private val ratio: Float,
  private val location: String,
  private val offset: Int,
  private val targetUri: Uri
) {
  fun execute(): TaskResult<Uri> = TaskResult.of {
    val source = context.decodeBitmap(srcUri)
    val watermark = context.decodeBitmap(watermarkUri)
    // Example: a 100×80 source, a 10×5 watermark, ratio 0.2 and offset 4 give a 20×10 mark, which
    // bottomRight puts at left 76, top 66.
    val width = source.width * ratio
    val height = width * watermark.height / watermark.width
    val right = source.width - width - offset
    val bottom = source.height - height - offset
    val (left, top) = when (location) {
      "topLeft" -> offset.toFloat() to offset.toFloat()
      "topRight" -> right to offset.toFloat()
      "bottomLeft" -> offset.toFloat() to bottom
      "bottomRight" -> right to bottom
      "center" -> (source.width - width) / 2 to (source.height - height) / 2
      else -> throw IllegalArgumentException("Unknown watermark location: $location")
    }
    // decodeStream gives an immutable bitmap, which Canvas rejects, so a mutable copy is drawn on.
    val output = source.copy(Bitmap.Config.ARGB_8888, true)
    Canvas(output).drawBitmap(watermark, null, RectF(left, top, left + width, top + height), Paint(Paint.FILTER_BITMAP_FLAG))
    // Any path not ending in .png, in any case, is written as JPEG.
    val format = if (targetUri.path!!.endsWith(".png", ignoreCase = true)) {
      Bitmap.CompressFormat.PNG
    } else {
      Bitmap.CompressFormat.JPEG
    }
    context.writeBitmap(output, targetUri, format, 90)
    targetUri
  }
}
