package com.dortevo.funtastic

// Factory stepper 2: batas atas = activity.maxSrKecil.
internal class NativeCheckStepper2Max(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the cap follows the current maxSrKecil.
     */
    override fun invoke(): Int = activity.maxSrKecil
}
