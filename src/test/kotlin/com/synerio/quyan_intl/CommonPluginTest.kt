/*
 * Robolectric tests that call each CommonPlugin method through call on a fresh MainActivity and
 * check the reply's value or error, plus side effects: started intents, written files, pixel
 * colors, dialogs and media scanner paths. Image fixtures are PNGs that image writes to the cache
 * directory, and audio extraction reads tracks registered on ShadowMediaExtractor.
 */
package com.synerio.quyan_intl

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaFormat
import android.os.Environment
import android.provider.Settings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CommonPluginTest {
  /**
   * JUnit makes a new instance per test, so each test gets its own activity, engine and plugin.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val application = activity.application

  /**
   * Saves a color-filled bitmap, with any pixels draw sets, as lossless PNG in the cache directory
   * and returns its path, so exact pixel checks survive the round trip.
   */
  private fun image(name: String, width: Int, height: Int, color: Int, draw: Bitmap.() -> Unit = {}): String {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.apply(draw)
    val file = File(application.cacheDir, name)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file.path
  }

  /**
   * Gives the data URI of the next started intent, and throws a null pointer exception when
   * nothing was started.
   */
  private fun startedUri() = shadowOf(application).nextStartedActivity.data.toString()

  @Test
  fun getPackageInfo() {
    val info = activity.call("getPackageInfo").value as Map<*, *>
    assertEquals("Quyan", info["appName"].toString())
    assertEquals("com.synerio.quyan_intl", info["packageName"])
    assertEquals("1.0.0", info["versionName"])
    // A Long is expected; an Int 1 would not equal 1L.
    assertEquals(1L, info["buildNumber"])
  }

  @Test
  fun getDeviceInfo() {
    Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    val info = activity.call("getDeviceInfo").value as Map<*, *>
    assertEquals("device-1", info["deviceId"])
    // Must match the SDK level that Robolectric runs this test at.
    assertEquals(35, info["androidSdkInt"])
  }

  @Test
  fun sendSms() {
    activity.call("sendSms", mapOf("phone" to "555", "message" to "hello"))
    val intent = shadowOf(application).nextStartedActivity
    assertEquals("smsto:555", intent.data.toString())
    assertEquals("hello", intent.getStringExtra("sms_body"))
    // Without a phone the URI is the bare sms: scheme.
    activity.call("sendSms", mapOf("message" to "hello"))
    assertEquals("sms:", startedUri())
  }

  @Test
  fun gotoAppStore() {
    activity.call("gotoAppStore", mapOf("applicationId" to "com.example"))
    assertEquals("https://play.google.com/store/apps/details?id=com.example", startedUri())
  }

  @Test
  fun isGooglePlayServicesAvailable() {
    assertEquals(false, activity.call("isGooglePlayServicesAvailable", mapOf("showDialog" to true)).value)
    assertTrue(ShadowDialog.getLatestDialog().isShowing)
    // reset clears the recorded dialog, so the null check proves that the second call, without
    // showDialog, opened none.
    ShadowDialog.reset()
    assertEquals(false, activity.call("isGooglePlayServicesAvailable").value)
    assertNull(ShadowDialog.getLatestDialog())
  }

  @Test
  fun getAdvertisingId() {
    // The code is the exception's simple class name, as with IllegalArgumentException below.
    assertEquals("GooglePlayServicesNotAvailableException", activity.call("getAdvertisingId").errorCode)
  }

  @Test
  fun extractAudioFromVideo() {
    val samples = ByteArray(300) { it.toByte() }
    // A video track and an AAC audio track share one path; the audio track's 300 bytes must land
    // unchanged in a .m4a file in the cache directory.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource("/videos/clip.mp4"), MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64), ByteArray(10))
    ShadowMediaExtractor.addTrack(DataSource.toDataSource("/videos/clip.mp4"), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), samples)
    val path = activity.call("extractAudioFromVideo", mapOf("inputFilePath" to "/videos/clip.mp4")).value as String
    assertTrue(path.startsWith(application.cacheDir.path) && path.endsWith(".m4a"))
    assertArrayEquals(samples, File(path).readBytes())

    ShadowMediaExtractor.addTrack(DataSource.toDataSource("/videos/mute.mp4"), MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64), ByteArray(10))
    assertEquals("Not found audio track", activity.call("extractAudioFromVideo", mapOf("inputFilePath" to "/videos/mute.mp4")).errorMessage)

    // A file whose only track is MPEG audio also fails, and the test checks only that some error
    // code came back.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource("/videos/mp3.mp4"), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2), samples)
    assertTrue(activity.call("extractAudioFromVideo", mapOf("inputFilePath" to "/videos/mp3.mp4")).errorCode != null)
  }

  @Test
  fun cropImage() {
    // The red pixel is at (5, 6); cropping x 3..8 and y 4..9 gives 5×5 and moves it to (2, 2),
    // while (1, 2) comes from white (4, 6).
    val source = image("source.png", 10, 10, Color.WHITE) { setPixel(5, 6, Color.RED) }
    val target = File(application.cacheDir, "crop.png").path
    val arguments = mapOf("left" to 3.0, "top" to 4.0, "right" to 8.0, "bottom" to 9.0, "sourcePath" to source, "targetPath" to target)
    assertEquals(target, activity.call("cropImage", arguments).value)
    val cropped = BitmapFactory.decodeFile(target)
    assertEquals(5 to 5, cropped.width to cropped.height)
    assertEquals(Color.RED, cropped.getPixel(2, 2))
    assertEquals(Color.WHITE, cropped.getPixel(1, 2))

    // right 20 passes the 10-pixel width, so the crop fails.
    assertTrue(activity.call("cropImage", arguments + ("right" to 20.0)).errorCode != null)
    assertTrue(activity.call("cropImage", arguments - "sourcePath").errorCode != null)
  }

  @Test
  fun addImageWatermark() {
    val arguments = mapOf(
      "srcPath" to image("photo.png", 100, 80, Color.WHITE),
      "watermarkPath" to image("mark.png", 10, 5, Color.BLUE),
      "ratio" to 0.2,
      "location" to "bottomRight",
      "offset" to 4,
      "targetPath" to File(application.cacheDir, "marked.png").path
    )
    // Success replies 0, not the target path.
    assertEquals(0, activity.call("addImageWatermark", arguments).value)
    val marked = BitmapFactory.decodeFile(arguments["targetPath"] as String)
    // The mark is 20×10 at (76, 66), covering x 76..95 and y 66..75, so its corners and middle are
    // blue.
    for ((x, y) in listOf(76 to 66, 95 to 75, 85 to 70)) assertEquals(Color.BLUE, marked.getPixel(x, y))
    // One pixel past each edge, and a far point, stay white.
    for ((x, y) in listOf(75 to 70, 96 to 70, 85 to 65, 85 to 76, 10 to 10)) assertEquals(Color.WHITE, marked.getPixel(x, y))

    assertEquals("IllegalArgumentException", activity.call("addImageWatermark", arguments + ("location" to "middle")).errorCode)
    assertTrue(activity.call("addImageWatermark", arguments - "offset").errorCode != null)
  }

  @Test
  fun saveAlbum() {
    val photo = File(application.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
    // A .jpg counts as an image, so the copy goes to Pictures/Trips byte for byte and reaches the
    // media scanner.
    val saved = activity.call("saveAlbum", mapOf("albumName" to "Trips", "filePath" to photo.path)).value as String
    val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Trips")
    assertEquals(File(album, "photo.jpg").path, saved)
    assertArrayEquals(photo.readBytes(), File(saved).readBytes())
    assertTrue(saved in ShadowMediaScannerConnection.getSavedPaths())

    val clip = File(application.cacheDir, "clip.mp4").apply { writeBytes(byteArrayOf(4)) }
    val movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
    // A .mp4 goes to Movies, and straight into it because no albumName is given.
    assertEquals(File(movies, "clip.mp4").path, activity.call("saveAlbum", mapOf("filePath" to clip.path)).value)

    // A missing source file makes the copy fail.
    assertTrue(activity.call("saveAlbum", mapOf("filePath" to "/missing.jpg")).errorCode != null)
  }
}
