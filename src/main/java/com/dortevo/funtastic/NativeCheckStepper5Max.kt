package com.dortevo.funtastic

// Factory stepper 5: batas atas = activity.maxSrBox.
internal class NativeCheckStepper5Max(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the cap follows the current maxSrBox.
     */
    override fun invoke(): Int = activity.maxSrBox
}
