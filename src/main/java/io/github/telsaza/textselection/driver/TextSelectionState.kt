/*
 * Keeps one text selection across many selectable text pieces that together form a document. Each
 * piece has a key, and callbacks map the key to its starting document offset. The engine stores
 * anchors as a selectable id plus a local offset, and selectionRange converts them back to
 * document offsets through the registrar. Programmatic selection turns document offsets into
 * anchors, stores them, and rebuilds each piece's subselection so composed pieces paint their
 * part. rememberTextSelectionState keeps one instance across recompositions and refreshes the
 * callbacks every time.
 */
package io.github.telsaza.textselection.driver

import androidx.collection.mutableLongObjectMapOf
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.ResolvedTextDirection
import io.github.telsaza.textselection.Selection
import io.github.telsaza.textselection.SelectionManager
import io.github.telsaza.textselection.SelectionState
import io.github.telsaza.textselection.internal.Handle

/**
 * State holder for text selection operations.
 *
 * Coordinates a document-local selection across multiple selectable text
 * composables via the pinned selection registrar.
 */
@Stable
class TextSelectionState internal constructor(
    internal val registrar: PinnedSelectionRegistrar,
    internal var documentOffsetOf: (Any) -> Int?,
    internal var documentKeyAt: (Int) -> Any?,
    internal var documentLength: () -> Int?,
) {
    /**
     * While this is null, clear and selectAll do nothing, selectedTexts is empty and activeHandle
     * and handleDragPosition are null.
     */
    internal var manager: SelectionManager? = null
    internal var containerCoordinates: LayoutCoordinates? = null
    internal val engineState: SelectionState = SelectionState()

    internal var rawSelection: Selection?
        get() = engineState.selection
        set(value) {
            engineState.selection = value
        }

    /**
     * Each anchor's local offset is lifted to a document offset by adding the base that
     * documentOffsetOf returns for the anchor's selectable key; null when there is no selection or
     * the range cannot be resolved.
     */
    val selectionRange: SelectionRange?
        get() = rawSelection?.toRange(registrar.baseOffsetResolver { documentOffsetOf(it) })

    /** Whether there is an active document-local selection. */
    val hasSelection: Boolean
        get() = rawSelection != null

    val selectedTexts: List<AnnotatedString>
        get() = manager?.selectedTexts ?: emptyList()

    /** Current handle being dragged (null if no handle drag in progress). */
    val activeHandle: SelectionHandleKind?
        get() = when (manager?.draggingHandle) {
            Handle.SelectionStart -> SelectionHandleKind.Start
            Handle.SelectionEnd -> SelectionHandleKind.End
            else -> null
        }

    /**
     * Current drag position of the active handle.
     * Non-null only while a handle is actively dragged.
     */
    val handleDragPosition: Offset?
        get() = when (activeHandle) {
            // Reports a position only while activeHandle is non-null, so a leftover drag position
            // is hidden once no handle is dragged.
            SelectionHandleKind.Start,
            SelectionHandleKind.End -> manager?.currentDragPosition
            null -> null
        }

    /**
     * Whether [selectableId] currently anchors the current document-local selection.
     */
    internal fun anchorsReference(selectableId: Long): Boolean {
        val sel = rawSelection ?: return false
        return sel.start.selectableId == selectableId || sel.end.selectableId == selectableId
    }

    /**
     * Restores the per-selectable subselection for ONE Selectable without disturbing
     * others.
     *
     * Only [PinnedSelectionRegistrar.subselections] is rebuilt: every other member's entry
     * is kept as is, and the entry for this member is recomputed from the current range.
     * If the member has no intersection with the current range, nothing is restored.
     */
    internal fun restoreSubselection(selectableId: Long, key: Any, textLength: Int) {
        // Returns without touching subselections when there is no selection, the range cannot be
        // resolved, or the key has no document offset.
        val sel = rawSelection ?: return
        val range = sel.toRange(registrar.baseOffsetResolver { documentOffsetOf(it) }) ?: return
        val selectableStart = documentOffsetOf(key) ?: return
        // A fresh map is built and assigned at the end, so the registrar receives a single
        // replacement instead of an in-place change.
        val rebuilt = mutableLongObjectMapOf<Selection>()
        registrar.subselections.forEach { id, existing ->
            if (id != selectableId) rebuilt[id] = existing
        }
        localSelectionFor(
            selection = sel,
            range = range,
            selectableId = selectableId,
            selectableStart = selectableStart,
            textLength = textLength,
        )
            ?.let { rebuilt[selectableId] = it }
        registrar.subselections = rebuilt
    }

    /**
     * Clips the document range to one piece and makes it local. For example, range [5, 12) and a
     * piece starting at 10 with length 8 give intersection [10, 12), so the local offsets are 0 to
     * 2. Empty or disjoint overlaps return null.
     */
    private fun localSelectionFor(
        selection: Selection,
        range: SelectionRange,
        selectableId: Long,
        selectableStart: Int,
        textLength: Int,
    ): Selection? {
        val selectableEnd = selectableStart + textLength
        val intersectionStart = maxOf(range.start, selectableStart)
        val intersectionEnd = minOf(range.endExclusive, selectableEnd)
        if (intersectionStart >= intersectionEnd) return null

        val localStart = intersectionStart - selectableStart
        val localEnd = intersectionEnd - selectableStart
        // A reversed selection puts the local end in the start anchor, which keeps the direction
        // the engine stored.
        return if (range.isReversed) {
            Selection(
                start = selection.start.copy(offset = localEnd, selectableId = selectableId),
                end = selection.end.copy(offset = localStart, selectableId = selectableId),
                isReversed = true,
            )
        } else {
            Selection(
                start = selection.start.copy(offset = localStart, selectableId = selectableId),
                end = selection.end.copy(offset = localEnd, selectableId = selectableId),
                isReversed = false,
            )
        }
    }

    /** Clear the current selection and hide handles. */
    fun clear() {
        manager?.onRelease()
    }

    /** Selects everything through the attached selection manager. */
    fun selectAll() {
        manager?.selectAll()
    }

    /**
     * Programmatically select a document-local range without relying on composable
     * callbacks.
     */
    fun select(range: SelectionRange): Boolean {
        val start = anchorAt(range.start) ?: return false
        // Fails when documentKeyAt yields null for endExclusive; for a whole-document selection
        // that offset is the document length itself.
        val end = anchorAt(range.endExclusive) ?: return false
        // Selections made here are always forward, so range.start becomes the start anchor.
        val selection = Selection(start = start, end = end, isReversed = false)
        rawSelection = selection
        // Subselections are rebuilt before the toolbar is shown, so pieces already composed paint
        // the new range.
        repaintComposedSelectables(selection, range)
        manager?.showToolbar = true
        return true
    }

    /**
     * Needs a positive length and a key at offset 0, since anchorAt(0) depends on that key.
     */
    val canSelectWholeDocument: Boolean
        get() = (documentLength() ?: 0) > 0 && documentKeyAt(0) != null

    fun isWholeDocumentSelected(): Boolean {
        val length = documentLength() ?: return false
        val range = selectionRange ?: return false
        // Uses inclusive comparisons, so any range covering at least [0, length) counts as whole.
        return range.start <= 0 && range.endExclusive >= length
    }

    /**
     * Selects the whole document; returns false when its length is unknown or zero.
     */
    fun selectWholeDocument(): Boolean {
        val length = documentLength() ?: return false
        if (length <= 0) return false
        return select(SelectionRange(0, length))
    }

    /**
     * For example, offset 25 inside a piece whose base is 20 gives local offset 5. The direction
     * is always Ltr.
     */
    private fun anchorAt(documentOffset: Int): Selection.AnchorInfo? {
        val key = documentKeyAt(documentOffset) ?: return null
        val base = documentOffsetOf(key) ?: return null
        return Selection.AnchorInfo(
            direction = ResolvedTextDirection.Ltr,
            offset = documentOffset - base,
            selectableId = registrar.idForKey(key),
        )
    }

    /**
     * Only selectables currently in the registrar are painted. Pieces with no key or base are
     * skipped, and because the map is replaced whole, pieces outside the range lose any old
     * subselection.
     */
    private fun repaintComposedSelectables(selection: Selection, range: SelectionRange) {
        val painted = mutableLongObjectMapOf<Selection>()
        registrar.selectables.forEach { selectable ->
            val key = registrar.keyFor(selectable.selectableId) ?: return@forEach
            val base = documentOffsetOf(key) ?: return@forEach
            localSelectionFor(
                selection = selection,
                range = range,
                selectableId = selectable.selectableId,
                selectableStart = base,
                textLength = selectable.text.length,
            )?.let { local ->
                painted[selectable.selectableId] = local
            }
        }
        registrar.subselections = painted
    }

    /** Clear all selection state and reset the registrar. */
    fun reset() {
        // The manager is released first, then the engine selection is cleared, then the registrar
        // is emptied.
        clear()
        rawSelection = null
        registrar.reset()
    }
}

/**
 * With the defaults, every key maps to offset 0, no offset has a key and the length is unknown, so
 * select and the whole-document calls return false.
 */
@Composable
fun rememberTextSelectionState(
    documentOffsetOf: (Any) -> Int? = { 0 },
    documentKeyAt: (Int) -> Any? = { null },
    documentLength: () -> Int? = { null },
): TextSelectionState {
    val state = remember {
        TextSelectionState(
            registrar = PinnedSelectionRegistrar(),
            documentOffsetOf = documentOffsetOf,
            documentKeyAt = documentKeyAt,
            documentLength = documentLength,
        )
    }
    // The callbacks are reassigned on every recomposition, so the remembered state uses the latest
    // lambdas without creating a new registrar.
    state.documentOffsetOf = documentOffsetOf
    state.documentKeyAt = documentKeyAt
    state.documentLength = documentLength
    return state
}
