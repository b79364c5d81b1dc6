/*
 * The composable that owns one selection: it creates the manager and hands it out, provides the
 * registrar to its content, tracks its own coordinates, takes focus on a press, handles the copy
 * and select-all keys, draws and drags the handles of a touch selection, and drives the text
 * toolbar and clipboard of the composition.
 */
package io.github.telsaza.textselection

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.unit.dp
import io.github.telsaza.textselection.internal.Handle

/** The radius of a selection handle, a circle that hangs below its end of the selection. */
private val HandleRadius = 10.dp

/**
 * Makes the selectable texts in [content] one selectable document, whose selection is kept in
 * [selectionState].
 *
 * @param modifier Modifiers to apply to the container.
 * @param selectionState Where the selection is kept, such as [rememberSelectionState].
 * @param onManager Receives the container's [SelectionManager].
 * @param registrar The registrar provided to [content] through [LocalSelectionRegistrar].
 * @param enableLongPress Whether a long press of a finger selects a word and shows handles.
 * @param content The content composed inside the container.
 */
@Composable
fun SelectionContainer(
    modifier: Modifier = Modifier,
    selectionState: SelectionState,
    onManager: (SelectionManager) -> Unit = {},
    registrar: SelectionRegistrarImpl = remember { SelectionRegistrarImpl() },
    enableLongPress: Boolean = true,
    content: @Composable () -> Unit,
) {
    val manager = remember(selectionState, registrar) { SelectionManager(selectionState, registrar) }
    val focusRequester = remember { FocusRequester() }
    val handleColor = LocalTextSelectionColors.current.handleColor
    manager.textToolbar = LocalTextToolbar.current
    @Suppress("DEPRECATION")
    manager.clipboardManager = LocalClipboardManager.current
    manager.enableLongPress = enableLongPress
    SideEffect {
        registrar.manager = manager
        onManager(manager)
    }
    CompositionLocalProvider(LocalSelectionRegistrar provides registrar) {
        Box(
            modifier
                .onGloballyPositioned { manager.containerLayoutCoordinates = it }
                .pointerInput(manager) {
                    val radius = HandleRadius.toPx()
                    awaitEachGesture {
                        // Seen before the texts, so a press on a handle drags it and no text.
                        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                        focusRequester.requestFocus()
                        if (!manager.showHandles) return@awaitEachGesture
                        val handle = Handle.entries.firstOrNull { handle ->
                            val center = manager.handlePosition(handle)?.plus(Offset(0f, radius))
                            center != null && (down.position - center).getDistance() <= radius * 1.5f
                        } ?: return@awaitEachGesture
                        down.consume()
                        manager.startHandleDrag(handle, down.position)
                        while (true) {
                            val change = awaitPointerEvent(PointerEventPass.Initial).changes
                                .firstOrNull { it.id == down.id }
                            if (change == null || !change.pressed) break
                            manager.updateHandleDrag(change.position)
                            change.consume()
                        }
                        manager.endHandleDrag()
                    }
                }
                .onKeyEvent(manager::onKeyEvent)
                .focusRequester(focusRequester)
                .focusable()
                .drawWithContent {
                    drawContent()
                    if (!manager.showHandles) return@drawWithContent
                    // Read so that a move of the selected texts draws the handles anew.
                    manager.handleLayoutVersion
                    val radius = HandleRadius.toPx()
                    Handle.entries.forEach { handle ->
                        manager.handlePosition(handle)?.let { drawCircle(handleColor, radius, it + Offset(0f, radius)) }
                    }
                },
        ) {
            content()
        }
    }
}
