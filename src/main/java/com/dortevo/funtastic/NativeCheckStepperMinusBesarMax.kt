package com.dortevo.funtastic

// Factory stepper btnMinusBesar: batas atas = activity.maxSrBesar.
internal class NativeCheckStepperMinusBesarMax(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the cap follows the current maxSrBesar.
     */
    override fun invoke(): Int = activity.maxSrBesar
}
