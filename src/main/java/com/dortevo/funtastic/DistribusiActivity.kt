package com.dortevo.funtastic

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class DistribusiActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_distribusi)
    }
}
