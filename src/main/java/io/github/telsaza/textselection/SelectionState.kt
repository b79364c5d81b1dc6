/*
 * Holds the current selection of one selection container in snapshot state, with a saver that
 * keeps it as plain values.
 */
package io.github.telsaza.textselection

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.ResolvedTextDirection

/**
 * The selection of a [SelectionContainer]; null when nothing is selected.
 */
class SelectionState {
    var selection: Selection? by mutableStateOf(null)

    companion object {
        /**
         * Saves the selection as its anchors' direction, offset and id, then the reversed flag;
         * no selection saves an empty list.
         */
        val saver: Saver<SelectionState, Any> = listSaver(
            save = { state ->
                state.selection?.let {
                    listOf(
                        it.start.direction.name, it.start.offset, it.start.selectableId,
                        it.end.direction.name, it.end.offset, it.end.selectableId,
                        it.isReversed,
                    )
                } ?: emptyList()
            },
            restore = { values ->
                SelectionState().apply {
                    if (values.isNotEmpty()) {
                        fun anchor(at: Int) = Selection.AnchorInfo(
                            direction = ResolvedTextDirection.valueOf(values[at] as String),
                            offset = values[at + 1] as Int,
                            selectableId = values[at + 2] as Long,
                        )
                        selection = Selection(anchor(0), anchor(3), values[6] as Boolean)
                    }
                }
            },
        )
    }
}
