package com.dortevo.funtastic

import android.app.Activity
import android.content.Context

data class FakeGpsAppInfo(val appName: String, val packageName: String)

object FakeGpsDetector {
    fun detectFakeGps(context: Context): FakeGpsAppInfo? = null

    fun openAppDetailsOrUninstall(activity: Activity, packageName: String?) {}
}
