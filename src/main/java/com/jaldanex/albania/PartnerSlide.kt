/*
 * Describes one partner slide for Compose: an image, caption, background brush, text color and two
 * layout flags.
 */
package com.jaldanex.albania

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Visible only in this file; imageRes and imageUrl both default to null.
 */
private data class PartnerSlide(
    @DrawableRes val imageRes: Int? = null,
    val imageUrl: String? = null,
    val text: String,
    val background: Brush,
    val textColor: Color,
    val roundLogo: Boolean = false,
    val fullImage: Boolean = false
)
