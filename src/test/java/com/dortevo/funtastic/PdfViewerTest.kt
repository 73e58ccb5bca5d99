/*
 * Checks that both drawer documents open PdfViewerActivity with their titles, and that the viewer
 * reports an unrenderable or missing asset in tvPdfError. The pdf_asset and pdf_title extras carry
 * the file and the action bar title.
 */
package com.dortevo.funtastic

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The two documents of the drawer open in PdfViewerActivity. */
class PdfViewerTest : StubTestBase() {

    private fun error(v: PdfViewerActivity): TextView = v.findViewById(R.id.tvPdfError)

    @Test
    fun drawerDocumentsOpenViewerWithTheirTitle() {
        loginAs("budi")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val docs = mapOf(R.id.drawerMenuSparepart to "Komponen / Sparepart Mesin", R.id.drawerMenuMess to "Tata Tertib Mess Karyawan")
        for ((id, judul) in docs) {
            click(main, id)
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(PdfViewerActivity::class.java.name, intent.component?.className)
            // The intent the drawer started is replayed into a viewer, so the title comes from
            // that intent's extras.
            val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup().get()
            assertEquals(judul, viewer.supportActionBar!!.title)
            // The asset ships with the app (not "tidak ditemukan"); Robolectric cannot render it, so the error view shows
            waitFor("pdf opened") { error(viewer).visibility == View.VISIBLE }
            assertTrue(error(viewer).text.toString(), error(viewer).text.contains("tidak dapat ditampilkan"))
        }
    }

    @Test
    fun missingAssetShowsError() {
        // With a file name that has no asset, the error text quotes pdf_title and the progress bar
        // is hidden.
        val intent = Intent(app, PdfViewerActivity::class.java).putExtra("pdf_asset", "tidak_ada.pdf").putExtra("pdf_title", "Dokumen X")
        val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup().get()
        waitFor("error view") { error(viewer).visibility == View.VISIBLE }
        assertEquals("Dokumen \"Dokumen X\" tidak ditemukan.", error(viewer).text.toString())
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.progressBarPdf).visibility)
    }
}
