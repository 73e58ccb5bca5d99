package com.dortevo.funtastic

// Factory stepper 3: nilai awal kerupuk besar (initBb), ditambahkan ke batas atas saat mode edit.
internal class NativeCheckStepper3Init(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the current initBb is used.
     */
    override fun invoke(): Int = activity.initBb
}
