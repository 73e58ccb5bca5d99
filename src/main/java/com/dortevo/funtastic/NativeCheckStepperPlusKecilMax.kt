package com.dortevo.funtastic

// Factory stepper btnPlusKecil: batas atas = activity.maxSrKecil.
internal class NativeCheckStepperPlusKecilMax(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the cap follows the current maxSrKecil.
     */
    override fun invoke(): Int = activity.maxSrKecil
}
