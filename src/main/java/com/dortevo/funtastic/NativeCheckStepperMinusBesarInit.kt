package com.dortevo.funtastic

// Factory stepper btnMinusBesar: nilai awal kerupuk besar (initBb), ditambahkan ke batas atas saat mode edit.
internal class NativeCheckStepperMinusBesarInit(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the current initBb is used.
     */
    override fun invoke(): Int = activity.initBb
}
