package com.dortevo.funtastic

// Factory stepper btnMinusBox: nilai awal mainan besar (initMb), ditambahkan ke batas atas saat mode edit.
internal class NativeCheckStepperMinusBoxInit(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the current initMb is used.
     */
    override fun invoke(): Int = activity.initMb
}
