package com.dortevo.funtastic

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate

// Tema terang/gelap aplikasi: pilihan disimpan di FuntasticPrefs dan diterapkan lewat AppCompatDelegate.
object ThemeHelper {
    private const val KEY_DARK_MODE = "dark_mode"

    // Menerapkan mode tersimpan; hanya mengubah mode bila berbeda, agar tidak memicu recreate berulang.
    fun applyTheme(activity: Activity) {
        val dark = activity.getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE).getBoolean(KEY_DARK_MODE, false)
        val mode = if (dark) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        if (AppCompatDelegate.getDefaultNightMode() != mode) {
            AppCompatDelegate.setDefaultNightMode(mode)
        }
    }

    // Mode yang sedang dirender layar ini.
    fun isDarkMode(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    // Simpan mode kebalikannya; AppCompatDelegate membuat ulang layar yang aktif dengan mode baru.
    fun toggleTheme(activity: Activity) {
        activity.getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_DARK_MODE, !isDarkMode(activity)).commit()
        applyTheme(activity)
    }
}
