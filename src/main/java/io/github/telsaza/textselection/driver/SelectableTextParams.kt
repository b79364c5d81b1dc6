/*
 * The latest coordinates and layout of one SelectableText, shared by its delegate, gestures and
 * drawing.
 */
package io.github.telsaza.textselection.driver

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult

/** Written by the text as it is positioned and laid out; read lazily by its readers. */
internal class SelectableTextParams {
    var layoutCoordinates: LayoutCoordinates? = null
    var textLayoutResult: TextLayoutResult? = null
}
