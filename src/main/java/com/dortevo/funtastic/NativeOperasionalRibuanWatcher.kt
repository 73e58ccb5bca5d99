/*
 * Reformats an amount field as the user types: each edit strips dots and commas, parses the digits
 * and writes back `activity.formatRibuan`'s result. The `current` field remembers the last text
 * written, and the watcher detaches itself while rewriting.
 */
package com.dortevo.funtastic

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * TextWatcher untuk input nominal. Menangkap perubahan teks, membuang titik dan koma,
 * lalu memformat ulang secara realtime dengan formatRibuan.
 */
class NativeOperasionalRibuanWatcher(
    private val et: EditText,
    private val activity: NativeOperasionalActivity
) : TextWatcher {
    private var current = ""

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Text equal to what was last written was already formatted, so nothing is redone.
        if (s.toString() != current) {
            et.removeTextChangedListener(this)
            val cleanStr = s.toString().replace(".", "").replace(",", "").trim()
            if (cleanStr.isNotEmpty()) {
                // Input too long for a Long becomes 0L, so the field shows the formatted zero.
                val value = cleanStr.toLongOrNull() ?: 0L
                val formatted = activity.formatRibuan(value)
                current = formatted
                et.setText(formatted)
                et.setSelection(formatted.length)
            } else {
                current = ""
                et.setText("")
            }
            // Re-attached only after `current` is set, so later edits compare against the fresh
            // value.
            et.addTextChangedListener(this)
        }
    }
}
