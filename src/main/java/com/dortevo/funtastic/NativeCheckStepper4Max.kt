package com.dortevo.funtastic

// Factory stepper 4: batas atas = activity.maxSrBesar.
internal class NativeCheckStepper4Max(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the cap follows the current maxSrBesar.
     */
    override fun invoke(): Int = activity.maxSrBesar
}
