/*
 * The owner sets the spec and the engine hooks, and items reads them on each call. Each call packs
 * the state's current selection and callbacks into a SelectionToolbarScope for the spec's action
 * provider, so field changes take effect on the next call.
 */
package io.github.telsaza.textselection.driver

import androidx.compose.runtime.Stable

/**
 * Builds the toolbar items for [SelectionToolbar.Items] by asking the current [spec]'s
 * [SelectionToolbarSpec.actions] for the actions of the current selection (see [items]).
 */
@Stable
internal class SelectionToolbarItemSource(private val state: TextSelectionState) {
    /** The toolbar spec whose actions [items] lists, if any. */
    var spec: SelectionToolbarSpec? = null

    /** Copy action supplied by the engine, if any. */
    var engineCopy: (() -> Unit)? = null

    /** Select-all supplied by the engine; [items] falls back to [TextSelectionState.selectAll]. */
    var engineSelectAllComposed: (() -> Unit)? = null

    /** Invoked by [dismiss] after the selection has been cleared. */
    var onHideMenu: (() -> Unit)? = null

    /** Clears the selection and then hides the menu. */
    private fun dismiss() {
        // Deselect first, then hide the menu.
        state.clear()
        onHideMenu?.invoke()
    }

    /**
     * Returns an empty list when no spec is set.
     * selectWholeDocument is null unless the state allows it, and select-all falls back to
     * state.selectAll when the engine supplies none.
     */
    fun items(): List<SelectionToolbarAction> {
        val spec = spec ?: return emptyList()
        return spec.actions.actionsFor(
            SelectionToolbarScope(
                selectionRange = state.selectionRange,
                selectWholeDocument =
                    if (state.canSelectWholeDocument) ({ state.selectWholeDocument() }) else null,
                selectAllComposed =
                    engineSelectAllComposed ?: { state.selectAll() },
                copy = engineCopy,
                dismiss = ::dismiss,
            )
        )
    }
}
