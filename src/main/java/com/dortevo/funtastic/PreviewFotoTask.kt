/*
 * Hides the progress bar, shows the full image view and hands the bitmap cached under fotoUrl to
 * the callback when one is cached. It touches views directly, so it must run on the UI thread.
 */
package com.dortevo.funtastic

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

internal class PreviewFotoTask(
    private val prog: ProgressBar,
    private val ivFull: ImageView,
    private val owner: KmActivity,
    private val fotoUrl: String,
    private val onLoadedCallback: ((Bitmap) -> Unit)?
) : () -> Unit {
    override fun invoke() {
        prog.visibility = View.GONE
        ivFull.visibility = View.VISIBLE
        val bmp = owner.imageCache[fotoUrl]
        if (bmp != null) onLoadedCallback?.invoke(bmp)
    }
}
