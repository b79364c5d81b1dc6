/*
 * Holds every visual setting of the selection toolbar: colours, shape, elevation, paddings,
 * minimum item size, item spacing, text style and gap.
 */
package io.github.telsaza.textselection.driver

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

@Immutable
data class SelectionToolbarStyle(
    val containerColor:      Color,
    val contentColor:        Color,
    val disabledContentColor: Color,
    val shape:               Shape,
    val elevation:           Dp,
    val contentPadding:      PaddingValues,
    val itemPadding:         PaddingValues,
    val minItemWidth:        Dp,
    val minItemHeight:       Dp,
    val itemSpacing:         Dp,
    val textStyle:           TextStyle,
    val gap:                 Dp,
)
