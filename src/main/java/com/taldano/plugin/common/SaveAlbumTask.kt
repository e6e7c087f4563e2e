/*
 * Copies the file at filePath into the public Movies directory when its name suggests a video MIME
 * type, else into Pictures, inside an albumName subfolder when one is given. It then hands the
 * copy to the media scanner and returns its path, and a missing filePath or source file ends as
 * the TaskResult's error.
 */
package com.taldano.plugin.common

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import java.io.File
import java.net.URLConnection

class SaveAlbumTask(
  private val context: Context,
  private val albumName: String?,
  private val filePath: String?
) {
  fun execute(): TaskResult<String> = TaskResult.of {
    val source = File(requireNotNull(filePath) { "filePath is missing" })
    val mimeType = URLConnection.guessContentTypeFromName(source.name)
    val directory = Environment.getExternalStoragePublicDirectory(
      if (mimeType?.startsWith("video/") == true) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
    )
    val album = if (albumName.isNullOrEmpty()) directory else File(directory, albumName)
    // copyTo creates missing parent folders, such as the album, and replaces a file of the same
    // name.
    val target = source.copyTo(File(album, source.name), overwrite = true)
    MediaScannerConnection.scanFile(context, arrayOf(target.path), arrayOf(mimeType), null)
    target.path
  }
}
