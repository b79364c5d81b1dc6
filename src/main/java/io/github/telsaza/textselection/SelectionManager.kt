/*
 * Drives the selection of one container: it turns the gestures that its texts report into anchors
 * in the SelectionState and parts in the registrar's subselections, reads and copies the selected
 * text, shows and hides the text toolbar, and moves the ends of a touch selection by its handles.
 */
package io.github.telsaza.textselection

import androidx.collection.emptyLongObjectMap
import androidx.collection.mutableLongObjectMapOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.style.ResolvedTextDirection
import io.github.telsaza.textselection.internal.Handle

/**
 * The selection logic of one [SelectionContainer], which creates it and hands it out through its
 * `onManager` callback.
 */
class SelectionManager internal constructor(
    private val selectionState: SelectionState,
    private val registrar: SelectionRegistrarImpl,
) {
    internal var containerLayoutCoordinates: LayoutCoordinates? = null
    internal var textToolbar: TextToolbar? = null
    internal var clipboardManager: ClipboardManager? = null
    internal var enableLongPress = true

    /** The handle being dragged, or null. */
    internal var draggingHandle: Handle? by mutableStateOf(null)
        private set

    /** The pointer's position in container coordinates while a handle is dragged, or null. */
    internal var currentDragPosition: Offset? by mutableStateOf(null)
        private set

    /** Whether the handles of a touch selection show. */
    internal var showHandles by mutableStateOf(false)
        private set

    /** Counts the moves of selected texts while the handles show, so that they are drawn anew. */
    internal var handleLayoutVersion by mutableStateOf(0)
        private set

    /** From a dragged handle's pointer to the middle of its line, so that the line is hit. */
    private var handleDragCorrection = Offset.Zero

    private val copyAndHide = {
        copy()
        showToolbar = false
    }
    private val selectAllRequested = { selectAll() }

    /** Whether the text toolbar shows; it does only while there is a selection to anchor it. */
    internal var showToolbar: Boolean = false
        set(value) {
            field = value
            updateToolbar()
        }

    /** The selected part of each text, in reading order. */
    internal val selectedTexts: List<AnnotatedString>
        get() = sortedSelectables().mapNotNull { selectable ->
            partOf(selectable)?.let { selectable.text.subSequence(it) }
        }

    /** Puts [selectedTexts], joined by line breaks, on the clipboard. */
    internal fun copy() {
        val texts = selectedTexts
        if (texts.isNotEmpty()) clipboardManager?.setText(AnnotatedString(texts.joinToString("\n")))
    }

    /** Selects from the start of the first text to the end of the last, and shows the toolbar. */
    internal fun selectAll() {
        val texts = sortedSelectables()
        val first = texts.firstOrNull() ?: return
        val last = texts.last()
        select(anchor(first, 0), anchor(last, last.text.length))
        showToolbar = true
    }

    /** Clears the selection, its parts, the toolbar and the handles. */
    internal fun onRelease() {
        selectionState.selection = null
        registrar.subselections = emptyLongObjectMap()
        showHandles = false
        showToolbar = false
    }

    internal fun onSelectionStart(position: Offset, selectableId: Long) {
        val selectable = selectable(selectableId) ?: return
        val layout = selectable.textLayoutResult ?: return
        val anchor = anchor(selectable, layout.getOffsetForPosition(position))
        showHandles = false
        showToolbar = false
        select(anchor, anchor)
    }

    internal fun onSelectionUpdate(layoutCoordinates: LayoutCoordinates, position: Offset) {
        val start = selectionState.selection?.start ?: return
        val container = containerLayoutCoordinates ?: return
        if (!layoutCoordinates.isAttached) return
        select(start, anchorAt(container.localPositionOf(layoutCoordinates, position)) ?: return)
    }

    /** A press released where it began clears the selection; a drag shows the toolbar. */
    internal fun onSelectionEnd() {
        val selection = selectionState.selection ?: return
        if (selection.start == selection.end) onRelease() else showToolbar = true
    }

    /** Selects the word at [position] of the text [selectableId], with handles and toolbar. */
    internal fun onLongPress(position: Offset, selectableId: Long) {
        if (!enableLongPress) return
        val selectable = selectable(selectableId) ?: return
        val layout = selectable.textLayoutResult ?: return
        val word = layout.getWordBoundary(layout.getOffsetForPosition(position))
        select(anchor(selectable, word.start), anchor(selectable, word.end))
        showHandles = true
        showToolbar = true
    }

    internal fun onPositionChange(selectableId: Long) {
        if (!registrar.subselections.containsKey(selectableId)) return
        if (showHandles) handleLayoutVersion++
        if (showToolbar) updateToolbar()
    }

    /** A changed text ends a selection that touches it. */
    internal fun onSelectableChange(selectableId: Long) {
        val selection = selectionState.selection ?: return
        if (registrar.subselections.containsKey(selectableId) ||
            selection.start.selectableId == selectableId ||
            selection.end.selectableId == selectableId
        ) {
            onRelease()
        }
    }

    /**
     * The point of [handle] in container coordinates: the bottom of the cursor at its anchor, or
     * the height [fraction] of the cursor down from its top; null when its text is not laid out.
     */
    internal fun handlePosition(handle: Handle, fraction: Float = 1f): Offset? {
        val container = containerLayoutCoordinates?.takeIf { it.isAttached } ?: return null
        val selection = selectionState.selection ?: return null
        val anchor = if (handle == Handle.SelectionStart) selection.start else selection.end
        val selectable = selectable(anchor.selectableId)
        val coordinates = selectable?.layoutCoordinates ?: return null
        val layout = selectable.textLayoutResult ?: return null
        val cursor = layout.getCursorRect(anchor.offset.coerceIn(0, layout.layoutInput.text.length))
        val point = Offset(cursor.center.x, cursor.top + cursor.height * fraction)
        return container.localPositionOf(coordinates, point)
    }

    /** Starts dragging [handle] with the pointer at [position], in container coordinates. */
    internal fun startHandleDrag(handle: Handle, position: Offset) {
        handleDragCorrection = (handlePosition(handle, 0.5f) ?: return) - position
        draggingHandle = handle
        currentDragPosition = position
        showToolbar = false
    }

    /** Moves the dragged handle's end of the selection to the pointer at [position]. */
    internal fun updateHandleDrag(position: Offset) {
        val handle = draggingHandle ?: return
        currentDragPosition = position
        val selection = selectionState.selection ?: return
        val anchor = anchorAt(position + handleDragCorrection) ?: return
        if (handle == Handle.SelectionStart) select(anchor, selection.end) else select(selection.start, anchor)
    }

    internal fun endHandleDrag() {
        draggingHandle = null
        currentDragPosition = null
        showToolbar = true
    }

    /** Ctrl+C copies and Ctrl+A selects all; returns whether the key was used. */
    internal fun onKeyEvent(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown || !event.isCtrlPressed) return false
        when (event.key) {
            Key.C -> copy()
            Key.A -> selectAll()
            else -> return false
        }
        return true
    }

    private fun selectable(selectableId: Long): Selectable? =
        registrar.selectables.firstOrNull { it.selectableId == selectableId }

    private fun sortedSelectables(): List<Selectable> =
        containerLayoutCoordinates?.let { registrar.sort(it) } ?: registrar.selectables

    private fun anchor(selectable: Selectable, offset: Int) = Selection.AnchorInfo(
        direction = selectable.textLayoutResult?.getBidiRunDirection(offset) ?: ResolvedTextDirection.Ltr,
        offset = offset,
        selectableId = selectable.selectableId,
    )

    /**
     * The anchor at [position], in container coordinates: in the first text in reading order that
     * the position lies above (its start) or lies beside within its height (the offset there); past
     * every text, the end of the last.
     */
    private fun anchorAt(position: Offset): Selection.AnchorInfo? {
        val container = containerLayoutCoordinates?.takeIf { it.isAttached } ?: return null
        var last: Selection.AnchorInfo? = null
        for (selectable in registrar.sort(container)) {
            val coordinates = selectable.layoutCoordinates ?: continue
            val layout = selectable.textLayoutResult ?: continue
            val box = container.localBoundingBoxOf(coordinates, clipBounds = false)
            if (position.y < box.top) return anchor(selectable, 0)
            if (position.y < box.bottom && position.x <= box.right) {
                val local = coordinates.localPositionOf(container, position)
                return anchor(selectable, layout.getOffsetForPosition(local))
            }
            last = anchor(selectable, layout.layoutInput.text.length)
        }
        return last
    }

    /**
     * Stores the selection from [start] to [end] and gives each text between them, in reading
     * order, its local part.
     */
    private fun select(start: Selection.AnchorInfo, end: Selection.AnchorInfo) {
        val texts = sortedSelectables()
        val startIndex = texts.indexOfFirst { it.selectableId == start.selectableId }
        val endIndex = texts.indexOfFirst { it.selectableId == end.selectableId }
        val reversed = startIndex > endIndex || (startIndex == endIndex && start.offset > end.offset)
        selectionState.selection = Selection(start, end, reversed)
        val (first, last) = if (reversed) end to start else start to end
        val parts = mutableLongObjectMapOf<Selection>()
        if (startIndex >= 0 && endIndex >= 0) {
            for (text in texts.subList(minOf(startIndex, endIndex), maxOf(startIndex, endIndex) + 1)) {
                val id = text.selectableId
                val from = if (id == first.selectableId) first.offset else 0
                val to = if (id == last.selectableId) last.offset else text.text.length
                if (from >= to) continue
                parts[id] = Selection(
                    start = start.copy(offset = if (reversed) to else from, selectableId = id),
                    end = end.copy(offset = if (reversed) from else to, selectableId = id),
                    isReversed = reversed,
                )
            }
        }
        registrar.subselections = parts
    }

    /** The selected range of [selectable]'s text, or null when none of it is selected. */
    private fun partOf(selectable: Selectable): TextRange? {
        val part = registrar.subselections[selectable.selectableId] ?: return null
        val length = selectable.text.length
        return TextRange(
            minOf(part.start.offset, part.end.offset).coerceIn(0, length),
            maxOf(part.start.offset, part.end.offset).coerceIn(0, length),
        )
    }

    private fun updateToolbar() {
        val toolbar = textToolbar ?: return
        val rect = if (showToolbar) selectionRectInWindow() else null
        if (rect == null) {
            toolbar.hide()
        } else {
            toolbar.showMenu(rect, onCopyRequested = copyAndHide, onSelectAllRequested = selectAllRequested)
        }
    }

    /** The bounds of the selected parts in window coordinates, or null when none is laid out. */
    private fun selectionRectInWindow(): Rect? {
        if (selectionState.selection == null) return null
        val corners = registrar.selectables.flatMap { selectable ->
            val range = partOf(selectable)
            val coordinates = selectable.layoutCoordinates
            val layout = selectable.textLayoutResult
            if (range == null || coordinates == null || layout == null) return@flatMap emptyList()
            val bounds = layout.getPathForRange(range.min, range.max).getBounds()
            listOf(coordinates.localToWindow(bounds.topLeft), coordinates.localToWindow(bounds.bottomRight))
        }
        if (corners.isEmpty()) return null
        return Rect(corners.minOf { it.x }, corners.minOf { it.y }, corners.maxOf { it.x }, corners.maxOf { it.y })
    }
}
