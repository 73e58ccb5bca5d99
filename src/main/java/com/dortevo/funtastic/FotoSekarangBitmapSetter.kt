/*
 * Puts a delivered bitmap into the held ImageView, clearing the padding so the image spans the
 * whole view.
 */
package com.dortevo.funtastic

import android.graphics.Bitmap
import android.widget.ImageView

internal class FotoSekarangBitmapSetter(
    private val ivFotoSekarang: ImageView
) : (Bitmap) -> Unit {
    override fun invoke(bmp: Bitmap) {
        ivFotoSekarang.setImageBitmap(bmp)
        ivFotoSekarang.setPadding(0, 0, 0, 0)
    }
}
