/*
 * Exposes Android device and media operations to Flutter over a single method channel.
 * onMethodCall routes each call by its method name to a private handler, which reads its arguments
 * from the MethodCall and answers through the Result. Image watermarking, cropping, album saving,
 * audio extraction and advertising-id lookup run in GlobalScope coroutines and reply when they
 * finish. Device, package, Play services, SMS and store handlers reply before returning. Every
 * handler uses the application context stored in onAttachedToEngine. The activity field is set on
 * activity attach and cleared on onDetachedFromActivity, and serves UI-thread replies and the Play
 * services dialog.
 */
package com.taldano.plugin.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.RectF
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.WebSettings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CommonPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
  /**
   * Assigned in onAttachedToEngine before the channel handler is registered, so handlers always
   * see it set.
   */
  private lateinit var context: Context
  /**
   * Current host activity, or null when none is attached; the handlers that use it check for null
   * and fall back.
   */
  private var activity: Activity? = null

  /**
   * Builds a WatermarkTask from the paths, turned into file URIs, and runs it in a coroutine,
   * replying 0 on success or an error on failure; ratio arrives as a Double and is narrowed to
   * Float.
   */
  private fun addImageWatermark(
    call: MethodCall,
    result: MethodChannel.Result
  ) {
    val srcPath: String? = call.argument("srcPath")
    val watermarkPath: String? = call.argument("watermarkPath")
    val ratio: Double? = call.argument("ratio")
    val location: String? = call.argument("location")
    val offset: Int? = call.argument("offset")
    val targetPath: String? = call.argument("targetPath")

    // The null checks (!!) run on the calling thread before launching, so a missing argument
    // throws there and is replied to as an error.
    val srcUri: Uri = Uri.fromFile(File(srcPath!!))
    val watermarkUri: Uri = Uri.fromFile(File(watermarkPath!!))
    val ratioValue: Float = ratio!!.toFloat()
    val targetUri: Uri = Uri.fromFile(File(targetPath!!))
    val watermarkTask = WatermarkTask(
      context = context,
      srcUri = srcUri,
      watermarkUri = watermarkUri,
      ratio = ratioValue,
      location = location!!,
      offset = offset!!,
      targetUri = targetUri
    )
    // No dispatcher is given, so the task runs on GlobalScope's default dispatcher and the reply
    // is sent from that thread.
    GlobalScope.launch {
      val taskResult = watermarkTask.execute()
      if (taskResult != null) {
        if (taskResult.isSuccessful) {
          result.success(0)
        } else {
          val error = taskResult.error
          if (error != null) {
            // The error code is the exception's simple class name, for example an IOException
            // gives the code IOException, with the exception message as the error message.
            result.error(error::class.java.simpleName, error.message, null)
          }
        }
      }
    }
  }

  /**
   * Crops the source image to the rectangle given by four Double edges, writes it as PNG at
   * quality 90 to targetPath, and replies with targetPath itself rather than a URI.
   */
  private fun cropImage(call: MethodCall, result: MethodChannel.Result) {
    val left: Double? = call.argument("left")
    val top: Double? = call.argument("top")
    val right: Double? = call.argument("right")
    val bottom: Double? = call.argument("bottom")
    val sourcePath: String? = call.argument("sourcePath")
    val targetPath: String? = call.argument("targetPath")

    val rectF = RectF(
      left!!.toFloat(),
      top!!.toFloat(),
      right!!.toFloat(),
      bottom!!.toFloat()
    )
    // The crop rectangle and the paths are built before launching, so a missing argument throws on
    // the calling thread instead of inside the coroutine.
    val sourceUri: Uri = Uri.fromFile(File(sourcePath!!))
    val targetUri: Uri? = Uri.fromFile(File(targetPath!!))
    // Unlike the watermark handler, the task is both created and run on the IO dispatcher.
    GlobalScope.launch(Dispatchers.IO) {
      val cropImageTask = CropImageTask(
        context = context,
        sourceUri = sourceUri,
        cropRect = rectF,
        targetUri = targetUri,
        targetFormat = Bitmap.CompressFormat.PNG,
        quality = 90
      )
      val taskResult = cropImageTask.execute()
      if (taskResult != null) {
        // Success is judged by a non-null output, not by an isSuccessful flag as in the other task
        // handlers.
        if (taskResult.output != null) {
          result.success(targetPath)
        } else {
          val error = taskResult.error
          if (error != null) {
            result.error(error::class.java.simpleName, error.message, null)
          }
        }
      }
    }
  }

  /**
   * Copies the first audio track of a video into a new file in the app cache without re-encoding,
   * picks the container from the track's MIME type, and replies with the output path. Setup runs
   * on the calling thread, and only the sample copy moves to IO.
   */
  private fun extractAudioFromVideo(
    call: MethodCall,
    result: MethodChannel.Result
  ) {
    val inputFilePath: String? = call.argument("inputFilePath")
    if (inputFilePath == null) {
      result.error("-1", "Argument invalid", null)
      return
    }
    val extractor = MediaExtractor()
    // setDataSource runs on the calling thread, so an unreadable path throws before any coroutine
    // starts.
    extractor.setDataSource(inputFilePath)
    // Holds the MIME type of the last format read; after the break it is the chosen audio track's
    // type, which the when below relies on.
    var mime: String? = null
    val formatCount = extractor.trackCount
    var audioIndex = -1
    var audioTrackFormat: MediaFormat? = null
    // Pick the first audio track.
    for (trackIndex in 0 until formatCount) {
      val format = extractor.getTrackFormat(trackIndex)
      mime = format.getString(MediaFormat.KEY_MIME)
      if (mime != null && mime.startsWith("audio/")) {
        audioIndex = trackIndex
        audioTrackFormat = format
        break
      }
    }
    // With no audio track, the muxer is never created; the extractor is released before returning.
    if (audioIndex == -1) {
      extractor.release()
      result.error("-1", "Not found audio track", null)
      return
    }
    extractor.selectTrack(audioIndex)
    // Maps the MIME type to a file extension and a MediaMuxer output format, or null where no
    // muxer is used. For example, AAC (audio/mp4a-latm) gives m4a with MPEG_4. AMR-NB or AMR-WB
    // gives 3gp with the 3GPP format from API 26 (O) and MPEG_4 below it.
    val (audioFormat, audioType) = when (mime) {
      null -> {
        "wav" to null
      }
      MediaFormat.MIMETYPE_AUDIO_VORBIS, "audio/ogg" -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          "ogg" to MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG
        } else {
          "ogg" to null
        }
      }
      MediaFormat.MIMETYPE_AUDIO_AMR_WB -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          "3gp" to MediaMuxer.OutputFormat.MUXER_OUTPUT_3GPP
        } else {
          "3gp" to MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
        }
      }
      MediaFormat.MIMETYPE_AUDIO_MPEG -> {
        "mp3" to null
      }
      MediaFormat.MIMETYPE_AUDIO_OPUS -> {
        "opus" to MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM
      }
      MediaFormat.MIMETYPE_AUDIO_FLAC -> {
        "flac" to null
      }
      "audio/mp4", MediaFormat.MIMETYPE_AUDIO_AAC -> {
        "m4a" to MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
      }
      MediaFormat.MIMETYPE_AUDIO_AMR_NB -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          "3gp" to MediaMuxer.OutputFormat.MUXER_OUTPUT_3GPP
        } else {
          "3gp" to MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
        }
      }
      else -> {
        "wav" to null
      }
    }
    // No muxer writes mp3, flac, wav or older-SDK ogg.
    if (audioType == null) {
      extractor.release()
      result.error("-1", "Not supported audio format $mime", null)
      return
    }
    // The name is the current time in milliseconds plus the chosen extension, giving a path of the
    // form <cacheDir>/<millis>.m4a.
    val outputFilePath = "${context.cacheDir.path}/${System.currentTimeMillis()}.$audioFormat"
    val mediaMuxer = MediaMuxer(outputFilePath, audioType)
    // audioTrackFormat is non-null here because it is set together with audioIndex, which was
    // checked above.
    val muxerAudioIndex = mediaMuxer.addTrack(audioTrackFormat!!)
    mediaMuxer.start()

    // A reusable buffer of 102400 bytes (100 KiB); each sample is read into it at offset 0 and
    // written out before the next read overwrites it.
    val sampleSize = 1024 * 100
    val buffer = ByteBuffer.allocate(sampleSize)
    val bufferInfo = MediaCodec.BufferInfo()
    // The copy runs off the main thread; a failure there is replied to as an error.
    GlobalScope.launch(Dispatchers.IO) {
      try {
        while (true) {
          bufferInfo.offset = 0
          // readSampleData returns the sample's byte count, or a negative value once the track has
          // no more samples, which ends the loop.
          bufferInfo.size = extractor.readSampleData(buffer, bufferInfo.offset)
          if (bufferInfo.size < 0) {
            break
          } else {
            // Timestamp and flags are copied from the extractor so the muxer keeps the original
            // timing and sync-sample marks.
            bufferInfo.presentationTimeUs = extractor.sampleTime
            bufferInfo.flags = extractor.sampleFlags
            mediaMuxer.writeSampleData(muxerAudioIndex, buffer, bufferInfo)
            extractor.advance()
          }
        }
        // stop finalizes the container before release frees the muxer; the extractor is released
        // only after the copy completes.
        mediaMuxer.stop()
        mediaMuxer.release()
        extractor.release()
        result.success(outputFilePath)
      } catch (e: Exception) {
        result.error(e::class.java.simpleName, e.message, null)
      }
    }
  }

  /**
   * Fetches the advertising id on the IO dispatcher, because the Play services client call blocks,
   * and replies with its id string.
   */
  private fun getAdvertisingId(result: MethodChannel.Result) {
    GlobalScope.launch(Dispatchers.IO) {
      try {
        val advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).id
        // Success is posted to the activity's UI thread; if no activity is attached, it is sent
        // from the IO thread, as the error path below is.
        activity?.runOnUiThread {
          result.success(advertisingId)
        } ?: result.success(advertisingId)
      } catch (e: Exception) {
        result.error(e::class.java.simpleName, e.message, null)
      }
    }
  }

  /**
   * Replies at once with a map of the ANDROID_ID setting, the JVM http.agent property, WebView's
   * default user agent and the SDK level; the lint suppression covers the hardware-id read.
   */
  @SuppressLint("HardwareIds")
  private fun getDeviceInfo(
    result: MethodChannel.Result
  ) {
    val androidId = Settings.Secure.getString(
      context.contentResolver,
      Settings.Secure.ANDROID_ID
    )
    val systemUA = System.getProperty("http.agent")
    val webViewUA = WebSettings.getDefaultUserAgent(context)
    result.success(
      mapOf(
        "deviceId" to androidId,
        "userAgent" to systemUA,
        "webViewUserAgent" to webViewUA,
        "androidSdkInt" to Build.VERSION.SDK_INT
      )
    )
  }

  /**
   * Replies with the app label, package name, version name and version code. buildNumber uses
   * longVersionCode from API 28 (P) and widens the int versionCode below it, so it is always a
   * Long.
   */
  private fun getPackageInfo(result: MethodChannel.Result) {
    val packageManager = context.packageManager
    val packageName = context.packageName
    val packageInfo = packageManager.getPackageInfo(packageName, /* flags= */ 0)
    result.success(
      mapOf(
        "appName" to packageInfo.applicationInfo?.loadLabel(packageManager),
        "packageName" to packageInfo.packageName,
        "versionName" to packageInfo.versionName,
        "buildNumber" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          packageInfo.longVersionCode
        } else {
          packageInfo.versionCode.toLong()
        }
      )
    )
  }

  /**
   * Reports as a Boolean whether Play services are ready. It also shows the resolution dialog for
   * the result code when showDialog is true, an activity is attached and the check fails. A
   * missing showDialog counts as false.
   */
  private fun isGooglePlayServicesAvailable(call: MethodCall, result: MethodChannel.Result) {
    val autoHandle: Boolean = call.argument<Boolean>("showDialog") == true
    val googleApi = GoogleApiAvailability.getInstance()
    val resultCode = googleApi.isGooglePlayServicesAvailable(context)
    activity?.let {
      if (resultCode != ConnectionResult.SUCCESS && autoHandle) {
        googleApi.getErrorDialog(
          it,
          resultCode,
          RESOLUTION_REQUEST_CODE
        )?.show()
      }
    }
    // The reply does not wait for the dialog; it reflects only the first check.
    result.success(resultCode == ConnectionResult.SUCCESS)
  }

  /**
   * Runs SaveAlbumTask on IO with the raw, possibly null album name and file path, and replies
   * with the task's output on success.
   */
  private fun saveAlbum(
    call: MethodCall,
    result: MethodChannel.Result
  ) {
    val albumName: String? = call.argument("albumName")
    val filePath: String? = call.argument("filePath")
    GlobalScope.launch(Dispatchers.IO) {
      val saveAlbumTask = SaveAlbumTask(context, albumName, filePath)
      saveAlbumTask.execute().let {
        if (it.isSuccessful) {
          result.success(it.output)
        } else {
          val error = it.error
          if (error != null) {
            result.error(error::class.java.simpleName, error.message, null)
          }
        }
      }
    }
  }

  /**
   * Opens the messaging app prefilled rather than sending directly. A phone argument gives
   * smsto:<phone>, none gives sms:, and the text goes in the sms_body extra. NEW_TASK is needed
   * because the intent starts from the application context, not an activity.
   */
  private fun sendSms(call: MethodCall, result: MethodChannel.Result) {
    val phoneNumber: String? = call.argument("phone")
    val message: String? = call.argument("message")
    try {
      val intent = Intent()
        .apply {
          action = Intent.ACTION_VIEW
          flags = Intent.FLAG_ACTIVITY_NEW_TASK
          data = Uri.parse(
            phoneNumber?.let {
              "smsto:$it"
            } ?: "sms:"
          )
          putExtra("sms_body", message)
        }
      context.startActivity(intent)
      result.success(null)
    } catch (e: Exception) {
      result.error(e::class.java.simpleName, e.message, null)
    }
  }

  /**
   * Opens the Play Store details page for applicationId through a VIEW intent from the application
   * context. A failure to start the activity, such as no app handling the URL, is replied to as an
   * error.
   */
  private fun gotoAppStore(call: MethodCall, result: MethodChannel.Result) {
    try {
      val applicationId: String? = call.argument("applicationId")
      val intent = Intent()
        .apply {
          action = Intent.ACTION_VIEW
          data = Uri.parse("https://play.google.com/store/apps/details?id=$applicationId")
          flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
      context.startActivity(intent)
      result.success(null)
    } catch (e: Exception) {
      result.error(e::class.java.simpleName, e.message, null)
    }
  }

  /**
   * Keeps the activity for UI-thread replies and the Play services dialog.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  /**
   * Stores the application context before registering this handler, so no call reaches a handler
   * before context is set.
   */
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext
    MethodChannel(binding.binaryMessenger, CHANNEL_NAME).setMethodCallHandler(this)
  }

  /**
   * Clearing the activity makes handlers take their activity-free paths.
   */
  override fun onDetachedFromActivity() {
    activity = null
  }

  /**
   * The activity reference is kept across configuration changes; it is neither cleared here nor
   * replaced on reattach.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    return
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    return
  }

  /**
   * Routes each channel call by method name to its handler, which then owns replying through
   * result.
   */
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "cropImage" -> {
        this.cropImage(call, result)
      }
      "addImageWatermark" -> {
        this.addImageWatermark(call, result)
      }
      "saveAlbum" -> {
        this.saveAlbum(call, result)
      }
      "sendSms" -> {
        this.sendSms(call, result)
      }
      "isGooglePlayServicesAvailable" -> {
        this.isGooglePlayServicesAvailable(call, result)
      }
      "getDeviceInfo" -> {
        this.getDeviceInfo(result)
      }
      "getPackageInfo" -> {
        this.getPackageInfo(result)
      }
      "getAdvertisingId" -> {
        this.getAdvertisingId(result)
      }
      "gotoAppStore" -> {
        this.gotoAppStore(call, result)
      }
      "extractAudioFromVideo" -> {
        this.extractAudioFromVideo(call, result)
      }
    }
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    return
  }

  companion object {
    const val CHANNEL_NAME: String = "com.taldano.plugin/common"
    /**
     * Request code passed to the Play services error dialog.
     */
    const val RESOLUTION_REQUEST_CODE = 1000
  }
}
