/*
 * Downloads and decodes fotoSekarangUrl, caches the bitmap under that URL and shows it on the UI
 * thread. Undecodable data or any exception leaves the view unchanged.
 */
package com.dortevo.funtastic

import android.graphics.BitmapFactory
import android.widget.ImageView

import java.net.URL

internal class TampilkanFotoSekarangTask(
    private val fotoSekarangUrl: String,
    private val owner: KmActivity,
    private val ivPreviewFotoKm: ImageView
) : () -> Unit {
    override fun invoke() {
        try {
            val bmp = URL(fotoSekarangUrl).openStream().use { BitmapFactory.decodeStream(it) } ?: return
            owner.imageCache[fotoSekarangUrl] = bmp
            owner.runOnUiThread { ivPreviewFotoKm.setImageBitmap(bmp) }
        } catch (_: Exception) {}
    }
}
