package com.dortevo.funtastic

// Factory stepper 7: batas atas = activity.maxSrMainan.
internal class NativeCheckStepper7Max(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the cap follows the current maxSrMainan.
     */
    override fun invoke(): Int = activity.maxSrMainan
}
