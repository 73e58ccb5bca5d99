package com.dortevo.funtastic

// Factory stepper btnMinusMainan: nilai awal mainan kecil (initMa), ditambahkan ke batas atas saat mode edit.
internal class NativeCheckStepperMinusMainanInit(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the current initMa is used.
     */
    override fun invoke(): Int = activity.initMa
}
