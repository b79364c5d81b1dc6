/*
 * The registrar of one selection container: it hands out ids, keeps the subscribed texts and
 * their subselections, sorts the texts into reading order, and passes the texts' notifications on
 * to the container's manager.
 */
package io.github.telsaza.textselection

import androidx.collection.LongObjectMap
import androidx.collection.emptyLongObjectMap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * The [SelectionRegistrar] that a [SelectionContainer] provides. Ids start at 1.
 */
open class SelectionRegistrarImpl : SelectionRegistrar {
    private var lastId = 0L
    private val subscribed = mutableListOf<Selectable>()

    /** The manager that the notifications go to; set by the container. */
    internal var manager: SelectionManager? = null

    /** The subscribed texts, in reading order as of the last [sort]. */
    val selectables: List<Selectable>
        get() = subscribed

    override var subselections: LongObjectMap<Selection> by mutableStateOf(emptyLongObjectMap())

    override fun nextSelectableId(): Long = ++lastId

    override fun subscribe(selectable: Selectable): Selectable = selectable.also { subscribed += it }

    override fun unsubscribe(selectable: Selectable) {
        subscribed -= selectable
    }

    /**
     * Sorts [selectables] into the reading order of their boxes in [containerCoordinates]: boxes in
     * a row ([inARow]) left to right, others top to bottom, texts not laid out last.
     */
    fun sort(containerCoordinates: LayoutCoordinates): List<Selectable> {
        if (!containerCoordinates.isAttached) return subscribed
        val boxes = subscribed.associateWith { selectable ->
            selectable.layoutCoordinates?.let { containerCoordinates.localBoundingBoxOf(it, clipBounds = false) }
        }
        subscribed.sortWith { a, b ->
            val boxA = boxes[a]
            val boxB = boxes[b]
            when {
                boxA == null || boxB == null -> compareValues(boxA == null, boxB == null)
                inARow(boxA.topLeft, boxA.bottomRight, boxB.topLeft, boxB.bottomRight) ->
                    boxA.left.compareTo(boxB.left)
                else -> boxA.top.compareTo(boxB.top)
            }
        }
        return subscribed
    }

    override fun notifyPositionChange(selectableId: Long) {
        manager?.onPositionChange(selectableId)
    }

    override fun notifySelectableChange(selectableId: Long) {
        manager?.onSelectableChange(selectableId)
    }

    override fun notifySelectionUpdateStart(position: Offset, selectableId: Long) {
        manager?.onSelectionStart(position, selectableId)
    }

    override fun notifySelectionUpdate(layoutCoordinates: LayoutCoordinates, position: Offset) {
        manager?.onSelectionUpdate(layoutCoordinates, position)
    }

    override fun notifySelectionUpdateEnd() {
        manager?.onSelectionEnd()
    }

    override fun notifyLongPress(position: Offset, selectableId: Long) {
        manager?.onLongPress(position, selectableId)
    }
}
