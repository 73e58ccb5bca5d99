package com.dortevo.funtastic

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class BarcodeScannerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barcode_scanner)
    }
}
