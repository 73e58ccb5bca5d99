package com.dortevo.funtastic

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/**
 * Reads a machine's barcode / QR with the camera, or takes a typed code, and hands it back to the
 * caller as "scanned_code" with RESULT_OK. Back leaves RESULT_CANCELED.
 */
class BarcodeScannerActivity : AppCompatActivity() {

    private lateinit var barcodeScannerView: DecoratedBarcodeView
    private lateinit var etManualKodeMesin: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barcode_scanner)

        barcodeScannerView = findViewById(R.id.barcodeScannerView)
        etManualKodeMesin = findViewById(R.id.etManualKodeMesin)

        findViewById<View>(R.id.btnBackScanner).setOnClickListener { finish() }

        // Kode pertama yang terbaca kamera langsung dikirim balik
        barcodeScannerView.setStatusText("Arahkan kamera ke barcode / QR mesin")
        barcodeScannerView.decodeSingle { result -> kirimKode(result.text ?: "") }

        findViewById<View>(R.id.btnSubmitManual).setOnClickListener {
            val kode = etManualKodeMesin.text.toString().trim()
            if (kode.isNotEmpty()) {
                kirimKode(kode)
            } else {
                Toast.makeText(this, "Kode mesin tidak boleh kosong", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun kirimKode(kode: String) {
        setResult(Activity.RESULT_OK, Intent().putExtra("scanned_code", kode))
        finish()
    }

    // Kamera hanya aktif selama layar tampil
    override fun onResume() {
        super.onResume()
        barcodeScannerView.resume()
    }

    override fun onPause() {
        super.onPause()
        barcodeScannerView.pause()
    }
}
