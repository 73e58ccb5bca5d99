package com.dortevo.funtastic

// Factory stepper 2: nilai awal kerupuk kecil (initBk), ditambahkan ke batas atas saat mode edit.
internal class NativeCheckStepper2Init(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the current initBk is used.
     */
    override fun invoke(): Int = activity.initBk
}
