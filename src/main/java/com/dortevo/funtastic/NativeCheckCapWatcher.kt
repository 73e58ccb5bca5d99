package com.dortevo.funtastic

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Toast

/**
 * Watcher Dinamis Pembatas Limit (Cap) berbasis Delta (maxDelta + initBase).
 * Otomatis batasi input maksimal stok SR dan reset teks ke maksimum legal jika pengguna mengetik melebihi batas.
 */
class NativeCheckCapWatcher(
    private val et: EditText,
    private val activity: NativeCheckActivity,
    private val maxProvider: () -> Int,
    private val initProvider: () -> Int
) : TextWatcher {
    private var isEditing = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Returns while this watcher is rewriting its own text, when the field lacks focus, or
        // before stock is loaded, so text set by code is not clamped.
        if (isEditing || !et.hasFocus() || !activity.isStockLoaded) return

        val textStr = s?.toString()?.trim() ?: ""
        if (textStr.isEmpty()) return

        val maxDelta = maxProvider()
        val initBase = if (activity.isEditMode) initProvider() else 0
        val maxLimit = maxDelta + initBase
        // Non-numeric text counts as 0 and is left as typed; digits beyond the Int range count as
        // the largest Int.
        val value = textStr.toIntOrNull() ?: if (textStr.all { it.isDigit() }) Int.MAX_VALUE else 0

        // A limit of 0 or less disables the cap. Example: edit mode, maxDelta 5 and initBase 3
        // give 8, so typing 9 becomes 8.
        if (maxLimit > 0 && value > maxLimit) {
            // setText re-enters afterTextChanged, and this flag makes that call return early.
            isEditing = true
            val maxStr = maxLimit.toString()
            et.setText(maxStr)
            et.setSelection(maxStr.length) // Kursor dijamin tetap di ujung teks
            val modeText = if (activity.isEditMode) {
                "Maksimal (Stok SR + Awal): $maxLimit"
            } else {
                "Maksimal sesuai sisa stok SR: $maxLimit"
            }
            Toast.makeText(activity, modeText, Toast.LENGTH_SHORT).show()
            isEditing = false
        }
    }
}
