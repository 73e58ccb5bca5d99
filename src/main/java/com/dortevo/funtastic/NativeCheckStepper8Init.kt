package com.dortevo.funtastic

// Factory stepper 8: nilai awal mainan kecil (initMa), ditambahkan ke batas atas saat mode edit.
internal class NativeCheckStepper8Init(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the current initMa is used.
     */
    override fun invoke(): Int = activity.initMa
}
