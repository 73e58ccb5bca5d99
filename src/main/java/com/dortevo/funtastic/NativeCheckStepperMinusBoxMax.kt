package com.dortevo.funtastic

// Factory stepper btnMinusBox: batas atas = activity.maxSrBox.
internal class NativeCheckStepperMinusBoxMax(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the cap follows the current maxSrBox.
     */
    override fun invoke(): Int = activity.maxSrBox
}
