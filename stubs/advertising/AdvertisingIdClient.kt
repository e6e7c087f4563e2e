// Stand-in for the advertising-id client: reads the id that the device holds in Settings.Secure.
package advertising

import android.content.Context
import android.provider.Settings
import java.io.IOException

class AdvertisingIdClient private constructor(val id: String) {
  companion object {
    fun from(context: Context) = AdvertisingIdClient(
      Settings.Secure.getString(context.contentResolver, "advertising_id")
        ?: throw IOException("No advertising id on this device")
    )
  }
}
