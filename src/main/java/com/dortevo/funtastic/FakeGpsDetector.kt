package com.dortevo.funtastic

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

data class FakeGpsAppInfo(val appName: String, val packageName: String)

// Pendeteksi aplikasi pemalsu lokasi (Fake GPS / Mock Location) yang terpasang di perangkat.
object FakeGpsDetector {
    // Paket aplikasi pemalsu lokasi yang dikenal (juga didaftarkan di <queries> manifest).
    private val paketFakeGps = listOf(
        "com.lexa.fakegps",
        "com.incorporateapps.fakegps.fre",
        "com.blogspot.newapphorizons.fakegps",
        "com.theappninjas.gpsjoystick",
        "com.theappninjas.fakegpsjoystick",
        "com.rosteam.gpsemulator",
        "com.evezzon.fakegps",
        "com.gsmartstudio.fakegps",
        "ru.gavrikov.mocklocations",
        "com.fakegps.mock"
    )

    // Aplikasi pertama dari daftar yang terpasang, atau null.
    fun detectFakeGps(context: Context): FakeGpsAppInfo? {
        val pm = context.packageManager
        for (paket in paketFakeGps) {
            try {
                val info = pm.getApplicationInfo(paket, 0)
                return FakeGpsAppInfo(pm.getApplicationLabel(info).toString(), paket)
            } catch (e: Exception) {
                // Tidak terpasang
            }
        }
        return null
    }

    // Buka halaman info aplikasi tersebut (tempat tombol uninstall); tanpa paket, daftar aplikasi umum.
    fun openAppDetailsOrUninstall(activity: Activity, packageName: String?) {
        try {
            val intent = if (packageName != null) {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
            } else {
                Intent(Settings.ACTION_APPLICATION_SETTINGS)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
