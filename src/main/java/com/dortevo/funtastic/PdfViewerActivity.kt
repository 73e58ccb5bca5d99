/*
 * Shows a PDF asset as a vertical list of page images. onCreate reads the asset name and title
 * from the intent, then a worker thread copies the asset into the cache directory and opens a
 * PdfRenderer on it. On success the UI thread stores the renderer, hides the loading views and
 * installs an adapter that renders each page when its row is bound. Any failure goes to
 * tampilkanError instead.
 */
package com.dortevo.funtastic

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileNotFoundException
import kotlin.concurrent.thread

/** Shows a PDF shipped in assets ("pdf_asset"), one list row per page, titled "pdf_title". */
class PdfViewerActivity : AppCompatActivity() {

    private lateinit var recyclerPdf: RecyclerView
    private lateinit var progressBarPdf: ProgressBar
    private lateinit var tvLoadingPdf: TextView
    private lateinit var tvPdfError: TextView
    /**
     * Assigned on the UI thread only after opening succeeds, so onDestroy closes it only once the
     * adapter exists.
     */
    private var pdfRenderer: PdfRenderer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_viewer)

        recyclerPdf = findViewById(R.id.recyclerPdf)
        progressBarPdf = findViewById(R.id.progressBarPdf)
        tvLoadingPdf = findViewById(R.id.tvLoadingPdf)
        tvPdfError = findViewById(R.id.tvPdfError)

        val pdfAsset = intent.getStringExtra("pdf_asset") ?: ""
        val judul = intent.getStringExtra("pdf_title") ?: "Dokumen"
        title = judul
        tvLoadingPdf.text = "Memuat $judul..."
        recyclerPdf.layoutManager = LinearLayoutManager(this)

        thread {
            try {
                // PdfRenderer butuh file yang bisa di-seek, jadi aset disalin dulu ke cache
                val file = File(cacheDir, pdfAsset)
                // Any cached file with the same name is overwritten before it is opened.
                assets.open(pdfAsset).use { input -> file.outputStream().use { input.copyTo(it) } }
                val renderer = PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
                val jumlahHalaman = renderer.pageCount
                runOnUiThread {
                    pdfRenderer = renderer
                    progressBarPdf.visibility = View.GONE
                    tvLoadingPdf.visibility = View.GONE
                    recyclerPdf.adapter = HalamanPdfAdapter(renderer, jumlahHalaman)
                }
            } catch (e: FileNotFoundException) {
                // Caught before Throwable so a missing asset gets its own message.
                tampilkanError("Dokumen \"$judul\" tidak ditemukan.")
            } catch (e: Throwable) {
                // Termasuk error native dari PdfRenderer (file rusak / renderer tidak tersedia)
                tampilkanError("Dokumen \"$judul\" tidak dapat ditampilkan: ${e.message}")
            }
        }
    }

    /**
     * Callable from the worker thread because all view changes are posted to the UI thread.
     */
    private fun tampilkanError(pesan: String) {
        runOnUiThread {
            progressBarPdf.visibility = View.GONE
            tvLoadingPdf.visibility = View.GONE
            tvPdfError.text = pesan
            tvPdfError.visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        pdfRenderer?.close()
    }

    /**
     * Inner so it can read the activity's resources for the screen width.
     */
    private inner class HalamanPdfAdapter(
        private val renderer: PdfRenderer,
        private val jumlahHalaman: Int
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Fixed at creation from the renderer's page count.
         */
        override fun getItemCount() = jumlahHalaman

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val iv = ImageView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                adjustViewBounds = true
                setPadding(0, 0, 0, 16)
            }
            return object : RecyclerView.ViewHolder(iv) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Halaman digambar saat tampil; PdfRenderer hanya boleh membuka satu halaman sekaligus
            renderer.openPage(position).use { page ->
                val lebar = resources.displayMetrics.widthPixels
                // Width matches the screen and height keeps the page ratio using integer math; a
                // 595 by 842 page on a 1080 px screen gives 1080 by 1528.
                val bitmap = Bitmap.createBitmap(lebar, lebar * page.height / page.width, Bitmap.Config.ARGB_8888)
                // Filled white first, so parts the page leaves unpainted don't stay transparent.
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                (holder.itemView as ImageView).setImageBitmap(bitmap)
            }
        }
    }
}
