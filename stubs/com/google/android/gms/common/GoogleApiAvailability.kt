// Stand-in for Google Play services' availability check: available where com.google.android.gms is installed.
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager

object ConnectionResult {
  const val SUCCESS = 0
  const val SERVICE_MISSING = 1
}

class GoogleApiAvailability private constructor() {
  fun isGooglePlayServicesAvailable(context: Context): Int = try {
    context.packageManager.getPackageInfo("com.google.android.gms", 0)
    ConnectionResult.SUCCESS
  } catch (e: PackageManager.NameNotFoundException) {
    ConnectionResult.SERVICE_MISSING
  }

  fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int): Dialog =
    AlertDialog.Builder(activity).setMessage("Google Play services are unavailable ($errorCode)").create()

  companion object {
    private val instance = GoogleApiAvailability()

    fun getInstance() = instance
  }
}
