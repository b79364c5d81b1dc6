/*
 * What the texts of one selection container call: ids, subscription, each text's part of the
 * selection, and the notifications of their gestures and changes.
 */
package io.github.telsaza.textselection

import androidx.collection.LongObjectMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * The registry of the [Selectable]s of one selection container, provided to them through
 * [LocalSelectionRegistrar].
 */
interface SelectionRegistrar {
    /** Each text's own part of the selection, by selectable id, in that text's local offsets. */
    val subselections: LongObjectMap<Selection>

    /** Returns an id that no other text of this registrar has. */
    fun nextSelectableId(): Long

    /** Adds [selectable] to the texts that take part; returns what [unsubscribe] takes. */
    fun subscribe(selectable: Selectable): Selectable

    /** Removes a text that [subscribe] added. */
    fun unsubscribe(selectable: Selectable)

    /** The text [selectableId] has moved. */
    fun notifyPositionChange(selectableId: Long)

    /** The text [selectableId] itself has changed. */
    fun notifySelectableChange(selectableId: Long)

    /** A mouse press at [position], local to the text [selectableId], starts a selection. */
    fun notifySelectionUpdateStart(position: Offset, selectableId: Long)

    /** The pointer of a started selection has moved to [position], local to [layoutCoordinates]. */
    fun notifySelectionUpdate(layoutCoordinates: LayoutCoordinates, position: Offset)

    /** The pointer of a started selection has been released. */
    fun notifySelectionUpdateEnd()

    /** A long press at [position], local to the text [selectableId]. */
    fun notifyLongPress(position: Offset, selectableId: Long)
}
