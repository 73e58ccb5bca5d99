package com.dortevo.funtastic

// Factory stepper 1: batas atas = activity.maxSrKecil.
internal class NativeCheckStepper1Max(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the cap follows the current maxSrKecil.
     */
    override fun invoke(): Int = activity.maxSrKecil
}
