/*
 * A text toolbar that draws nothing itself: it keeps what showMenu was given in snapshot state, so
 * that the drawn toolbar popup recomposes and shows it.
 */
package io.github.telsaza.textselection.driver

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus

/** The [TextToolbar] behind [SelectionToolbarPopup]. */
internal class HostTextToolbar : TextToolbar {
    override var status: TextToolbarStatus by mutableStateOf(TextToolbarStatus.Hidden)
        private set

    /** The selection's bounds in window coordinates, as last shown. */
    var selectionRect: Rect? by mutableStateOf(null)
        private set
    var onCopyRequested: (() -> Unit)? by mutableStateOf(null)
        private set
    var onSelectAllRequested: (() -> Unit)? by mutableStateOf(null)
        private set

    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?,
    ) {
        selectionRect = rect
        this.onCopyRequested = onCopyRequested
        this.onSelectAllRequested = onSelectAllRequested
        status = TextToolbarStatus.Shown
    }

    override fun hide() {
        status = TextToolbarStatus.Hidden
    }
}
