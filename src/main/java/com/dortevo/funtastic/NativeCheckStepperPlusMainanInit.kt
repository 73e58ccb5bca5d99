package com.dortevo.funtastic

// Factory stepper btnPlusMainan: nilai awal mainan kecil (initMa), ditambahkan ke batas atas saat mode edit.
internal class NativeCheckStepperPlusMainanInit(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the current initMa is used.
     */
    override fun invoke(): Int = activity.initMa
}
