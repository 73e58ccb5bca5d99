package com.dortevo.funtastic

// Factory stepper btnMinusMainan: batas atas = activity.maxSrMainan.
internal class NativeCheckStepperMinusMainanMax(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the cap follows the current maxSrMainan.
     */
    override fun invoke(): Int = activity.maxSrMainan
}
