package com.telnotro.app.ui

import androidx.compose.ui.graphics.Color

// Fixed colours of the Offers cards, which are always drawn on white: the light-mode text, soft
// grey and soft green of the Palette.

/** Card text colour. */
internal val Dark = Color(0xFF1B1B1B)

/** Background of the neutral card buttons. */
internal val LightGray = Color(0xFFF1F3F2)

/** Background of the category chip. */
internal val CategoryBg = Color(0xFFE8F5E9)
