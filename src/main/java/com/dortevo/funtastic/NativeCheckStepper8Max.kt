package com.dortevo.funtastic

// Factory stepper 8: batas atas = activity.maxSrMainan.
internal class NativeCheckStepper8Max(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the cap follows the current maxSrMainan.
     */
    override fun invoke(): Int = activity.maxSrMainan
}
