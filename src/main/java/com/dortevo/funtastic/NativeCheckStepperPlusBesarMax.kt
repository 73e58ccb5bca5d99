package com.dortevo.funtastic

// Factory stepper btnPlusBesar: batas atas = activity.maxSrBesar.
internal class NativeCheckStepperPlusBesarMax(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the cap follows the current maxSrBesar.
     */
    override fun invoke(): Int = activity.maxSrBesar
}
