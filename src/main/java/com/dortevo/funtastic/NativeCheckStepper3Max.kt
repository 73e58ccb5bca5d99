package com.dortevo.funtastic

// Factory stepper 3: batas atas = activity.maxSrBesar.
internal class NativeCheckStepper3Max(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the cap follows the current maxSrBesar.
     */
    override fun invoke(): Int = activity.maxSrBesar
}
