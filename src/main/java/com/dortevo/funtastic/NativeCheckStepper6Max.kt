package com.dortevo.funtastic

// Factory stepper 6: batas atas = activity.maxSrBox.
internal class NativeCheckStepper6Max(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the cap follows the current maxSrBox.
     */
    override fun invoke(): Int = activity.maxSrBox
}
