/*
 * Gives the desktop defaultSelectionToolbarStyle, which picks colours from the system
 * dark-theme setting and passes fixed sizes to selectionToolbarStyle.
 */
package io.github.telsaza.textselection.driver

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Must run inside composition because it calls the composable isSystemInDarkTheme.
 */
@Composable
fun defaultSelectionToolbarStyle(): SelectionToolbarStyle {
    // dark chooses one of two fixed container and content colour pairs.
    val dark = isSystemInDarkTheme()
    // Only some fields are passed here; disabledContentColor, itemPadding, minItemWidth,
    // itemSpacing and gap take whatever selectionToolbarStyle supplies.
    return selectionToolbarStyle(
        containerColor       = if (dark) Color(0xFF2B2B2B) else Color(0xFFF5F5F5),
        contentColor         = if (dark) Color(0xFFE0E0E0) else Color(0xFF202020),
        shape                = selectionToolbarShape(6.dp),
        elevation            = 4.dp,
        contentPadding       = PaddingValues(horizontal = 12.dp, vertical = 7.dp),
        minItemHeight        = 32.dp,
        textStyle            = TextStyle(fontSize = 13.sp),
    )
}
