/*
 * A selection as two anchors, each a local offset in one selectable text, and a flag that tells
 * whether the start anchor lies after the end anchor in reading order.
 */
package io.github.telsaza.textselection

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.style.ResolvedTextDirection

/**
 * A selection that may span several selectables.
 *
 * @param start Where the selection began.
 * @param end Where the selection ends, the side that a drag moves.
 * @param isReversed Whether [start] lies after [end] in reading order, as after a backward drag.
 */
@Immutable
data class Selection(
    val start: AnchorInfo,
    val end: AnchorInfo,
    val isReversed: Boolean = false,
) {
    /**
     * One end of a selection: the character [offset] in the selectable [selectableId], and the
     * text [direction] there.
     */
    @Immutable
    data class AnchorInfo(
        val direction: ResolvedTextDirection,
        val offset: Int,
        val selectableId: Long,
    )
}
