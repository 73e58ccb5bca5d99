/*
 * Shows a delivered bitmap in the held ImageView and zeroes its padding so the image fills the
 * view.
 */
package com.dortevo.funtastic

import android.graphics.Bitmap
import android.widget.ImageView

internal class FotoSebelumBitmapSetter(
    private val ivFotoSebelum: ImageView
) : (Bitmap) -> Unit {
    override fun invoke(bmp: Bitmap) {
        ivFotoSebelum.setImageBitmap(bmp)
        ivFotoSebelum.setPadding(0, 0, 0, 0)
    }
}
