package com.dortevo.funtastic

/**
 * Model data satu item menu pada grid
 */
data class MenuModel(
    val kode: String,
    val title: String,
    val subTitle: String = "",
    val emoji: String = "",
    val iconResId: Int = 0,
    val bgDrawableRes: Int = 0,
    val isReady: Boolean = false,
    val badge: String? = null
)
