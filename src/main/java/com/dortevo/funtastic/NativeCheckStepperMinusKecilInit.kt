package com.dortevo.funtastic

// Factory stepper btnMinusKecil: nilai awal kerupuk kecil (initBk), ditambahkan ke batas atas saat mode edit.
internal class NativeCheckStepperMinusKecilInit(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the current initBk is used.
     */
    override fun invoke(): Int = activity.initBk
}
