/*
 * Tests of the rules that the selection jobs rest on: document ranges, the mapping of anchors to
 * them, reading order and the placement of the drawn toolbar.
 */
package io.github.telsaza.textselection.driver

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.style.ResolvedTextDirection
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import io.github.telsaza.textselection.Selection
import io.github.telsaza.textselection.inARow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Each test checks one rule through its public result, so no container is composed.
 */
class SelectionRulesTest {
    @Test
    fun selectionRangeOverlapsOnlyOnSharedCharactersAndRejectsStartPastEnd() {
        // The end is exclusive: 2..5 holds characters 2, 3 and 4, and 5..8 starts at 5, so no
        // character is shared; widening the first to 2..6 shares character 5.
        assertFalse(SelectionRange(2, 5).overlaps(SelectionRange(5, 8)))
        assertTrue(SelectionRange(2, 6).overlaps(SelectionRange(5, 8)))
        // A start past the end is refused when the range is built.
        assertThrows(IllegalArgumentException::class.java) { SelectionRange(6, 5) }
    }

    @Test
    fun backwardSelectionMapsToAReversedRange() {
        fun anchor(offset: Int, id: Long) = Selection.AnchorInfo(ResolvedTextDirection.Ltr, offset, id)
        // The start anchor sits at offset 4 of text 1 and the end anchor at offset 2 of text 2,
        // with the drag running backwards.
        val backward = Selection(anchor(4, 1), anchor(2, 2), isReversed = true)
        val bases = mapOf(1L to 100, 2L to 40)
        // Each anchor adds its text's base: 100 + 4 = 104 and 40 + 2 = 42. The range is ordered
        // low to high and keeps the reversal as a flag.
        assertEquals(SelectionRange(42, 104, isReversed = true), backward.toRange { bases[it] })
        // If either anchor's text has no base, the whole range is null.
        assertNull(backward.toRange { if (it == 1L) 100 else null })
    }

    @Test
    fun inARowNeedsVerticalOverlapAndLittleHorizontalOverlap() {
        // The boxes overlap vertically from 2 to 10 and horizontally only from 15 to 20, so they
        // count as one row.
        assertTrue(inARow(Offset(0f, 0f), Offset(20f, 10f), Offset(15f, 2f), Offset(40f, 12f)))
        // These boxes only touch at y = 10, so there is no vertical overlap.
        assertFalse("stacked", inARow(Offset(0f, 0f), Offset(20f, 10f), Offset(0f, 10f), Offset(20f, 20f)))
        // Here 15 of the 20 pixels of width overlap, which is too much to read as side by side.
        assertFalse("overlaid", inARow(Offset(0f, 0f), Offset(20f, 10f), Offset(5f, 0f), Offset(25f, 10f)))
    }

    @Test
    fun toolbarGoesAboveElseBelowAndStaysInTheWindow() {
        fun place(selection: Rect, window: IntSize = IntSize(400, 300)) =
            SelectionToolbarPositionProvider(selection, gapPx = 8)
                .calculatePosition(IntRect(0, 0, 0, 0), window, LayoutDirection.Ltr, IntSize(100, 40))
        // The toolbar is 40 high with an 8 gap: 100 - 8 - 40 = 52 fits above, and x follows the
        // selection's left edge.
        assertEquals(IntOffset(150, 52), place(Rect(150f, 100f, 250f, 120f)))
        // Above would be 10 - 48 = -38, so it goes below at 40 + 8 = 48.
        assertEquals(IntOffset(150, 48), place(Rect(150f, 10f, 250f, 40f)))
        // Neither side fits in a 300-high window (290 + 48 > 300), so y is clamped to 300 - 40 =
        // 260 and x to 400 - 100 = 300.
        assertEquals(IntOffset(300, 260), place(Rect(380f, 10f, 400f, 290f)))
    }
}
