package com.dortevo.funtastic

// Factory stepper btnMinusKecil: batas atas = activity.maxSrKecil.
internal class NativeCheckStepperMinusKecilMax(private val activity: NativeCheckActivity) : () -> Int {
    /**
     * Read on every call, so the cap follows the current maxSrKecil.
     */
    override fun invoke(): Int = activity.maxSrKecil
}
