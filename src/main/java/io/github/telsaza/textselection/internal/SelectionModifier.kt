/*
 * The pointer handling of one selectable text: a primary mouse press and drag selects, and a long
 * press of a finger selects a word. Each is reported to the registrar.
 */
package io.github.telsaza.textselection.internal

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.LayoutCoordinates
import io.github.telsaza.textselection.SelectionRegistrar

/**
 * The selection gestures of the text [selectableId], whose coordinates [layoutCoordinates] gives,
 * reported to [registrar]. Positions are local to the text.
 */
internal fun makeSelectionModifier(
    registrar: SelectionRegistrar,
    selectableId: Long,
    layoutCoordinates: () -> LayoutCoordinates?,
): Modifier = Modifier.pointerInput(registrar, selectableId) {
    awaitEachGesture {
        val down = awaitFirstDown()
        if (down.type != PointerType.Mouse) {
            awaitLongPressOrCancellation(down.id)?.let { registrar.notifyLongPress(it.position, selectableId) }
            return@awaitEachGesture
        }
        // Other buttons are left to the context menu.
        if (!currentEvent.buttons.isPrimaryPressed) return@awaitEachGesture
        registrar.notifySelectionUpdateStart(down.position, selectableId)
        do {
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
            if (change.positionChanged()) {
                layoutCoordinates()?.let { registrar.notifySelectionUpdate(it, change.position) }
                change.consume()
            }
        } while (change.pressed)
        registrar.notifySelectionUpdateEnd()
    }
}
