/*
 * A text toolbar that forwards to the platform toolbar but gives its Select all to the document.
 */
package io.github.telsaza.textselection.driver

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus

/**
 * Forwards to [platformToolbar]; its Select all selects the whole document of [state] where the
 * state can, else runs the engine's select-all.
 */
internal class DocumentSelectAllTextToolbar(
    private val platformToolbar: TextToolbar,
    private val state: TextSelectionState,
) : TextToolbar {
    override val status: TextToolbarStatus
        get() = platformToolbar.status

    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?,
    ) {
        platformToolbar.showMenu(
            rect,
            onCopyRequested,
            onPasteRequested,
            onCutRequested,
            onSelectAllRequested?.let { engineSelectAll ->
                { if (state.canSelectWholeDocument) state.selectWholeDocument() else engineSelectAll() }
            },
        )
    }

    override fun hide() = platformToolbar.hide()
}
