package com.dortevo.funtastic

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Toast

/**
 * Watcher Max Limit sederhana: cegah user mengetik lebih dari maxProvider().
 * Berbeda dengan CapWatcher stepper, di sini tidak ada tambahan nilai awal (initBase).
 */
class NativeOperasionalCapWatcher(
    private val maxProvider: () -> Int,
    private val et: EditText,
    private val activity: NativeOperasionalActivity
) : TextWatcher {
    private var isEditing = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // setText below calls this watcher again, and the flag makes that nested call return at
        // once.
        if (isEditing) return
        val cleanStr = s?.toString()?.trim() ?: ""
        if (cleanStr.isEmpty()) return

        val max = maxProvider()
        // Non-numeric text becomes 0 and passes; digits beyond the Int range count as the largest
        // Int. There is no focus or zero guard here, so a max of 0 turns any positive entry into 0.
        val value = cleanStr.toIntOrNull() ?: if (cleanStr.all { it.isDigit() }) Int.MAX_VALUE else 0
        if (value > max) {
            isEditing = true
            val maxStr = max.toString()
            et.setText(maxStr)
            et.setSelection(maxStr.length)
            Toast.makeText(activity, "Maksimal sesuai sisa stok SR: $max", Toast.LENGTH_SHORT).show()
            isEditing = false
        }
    }
}
