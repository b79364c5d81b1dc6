/*
 * The colours of a TextSelectionContainer's selection: its handles and its background.
 */
package io.github.telsaza.textselection.driver

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * @param handleColor The colour of the selection handles.
 * @param backgroundColor The colour painted behind selected text; translucent, so the text stays
 *   readable.
 */
@Immutable
data class SelectionColors(
    val handleColor: Color,
    val backgroundColor: Color,
) {
    companion object {
        /** Blue handles over a light blue selection. */
        val default: SelectionColors = SelectionColors(
            handleColor = Color(0xFF1E63D6),
            backgroundColor = Color(0x661E63D6),
        )
    }
}
