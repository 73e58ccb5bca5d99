package com.dortevo.funtastic

// Factory stepper btnPlusBox: batas atas = activity.maxSrBox.
internal class NativeCheckStepperPlusBoxMax(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the cap follows the current maxSrBox.
     */
    override fun invoke(): Int = activity.maxSrBox
}
