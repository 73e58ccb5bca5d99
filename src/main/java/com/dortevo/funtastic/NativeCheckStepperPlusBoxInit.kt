package com.dortevo.funtastic

// Factory stepper btnPlusBox: nilai awal mainan besar (initMb), ditambahkan ke batas atas saat mode edit.
internal class NativeCheckStepperPlusBoxInit(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the current initMb is used.
     */
    override fun invoke(): Int = activity.initMb
}
