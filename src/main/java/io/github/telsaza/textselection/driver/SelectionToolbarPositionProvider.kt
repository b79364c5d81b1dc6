/*
 * Implements Compose's PopupPositionProvider. It ignores the anchor bounds and layout direction
 * and places the popup from a selection rectangle in window pixels plus a gap.
 */
package io.github.telsaza.textselection.driver

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Positions the toolbar just above the selection, horizontally centered on it, clamped to the window
 * (and flipped below the selection when there isn't room above). Works in window pixels.
 */
internal class SelectionToolbarPositionProvider(
    private val selectionRect: Rect,
    private val gapPx: Int,
) : PopupPositionProvider {

    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Example: a selection centered at x 300 with a 200-wide popup gives 200. In a 350-wide
        // window the upper bound is 150, so x becomes 150.
        val x =
            (selectionRect.center.x - popupContentSize.width / 2f).toInt().coerceIn(
                0,
                (windowSize.width - popupContentSize.width).coerceAtLeast(0),
            )

        val aboveY = selectionRect.top.toInt() - gapPx - popupContentSize.height
        val belowY = selectionRect.bottom.toInt() + gapPx
        val y = if (aboveY >= 0) aboveY else belowY
        // The popup goes below whenever the above position would be negative, and this clamp pulls
        // an overflowing result back in. coerceAtLeast(0) keeps each bound valid when the popup is
        // larger than the window, pinning it to 0 instead of letting coerceIn throw.
        val clampedY = y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0))

        return IntOffset(x, clampedY)
    }
}
