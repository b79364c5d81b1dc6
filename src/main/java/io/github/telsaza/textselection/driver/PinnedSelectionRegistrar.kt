/*
 * A selection registrar that pins each text's id to the text's selection key, so that a selection
 * anchored on a piece survives the piece leaving a lazy list and coming back under a new id, and
 * so that the state can anchor on a piece that is not composed.
 */
package io.github.telsaza.textselection.driver

import androidx.collection.emptyLongObjectMap
import io.github.telsaza.textselection.SelectionRegistrarImpl

/**
 * [SelectionRegistrarImpl] that keeps a key for each id and an id for each key.
 */
internal class PinnedSelectionRegistrar : SelectionRegistrarImpl() {
    private val keyById = mutableMapOf<Long, Any>()
    private val idByKey = mutableMapOf<Any, Long>()
    private val lengthById = mutableMapOf<Long, Int>()

    /** Called with the old and the new id when a key is pinned to another id. */
    var onSelectableRemapped: ((Long, Long) -> Unit)? = null

    /** Called with the id, key and text length when a pin is new or has changed. */
    var onSelectablePinned: ((Long, Any, Int) -> Unit)? = null

    /** Pins [selectableId] to [key] for a text of [textLength] characters. */
    fun pin(selectableId: Long, key: Any, textLength: Int) {
        val oldId = idByKey[key]
        if (oldId != null && oldId != selectableId) {
            keyById.remove(oldId)
            lengthById.remove(oldId)
            onSelectableRemapped?.invoke(oldId, selectableId)
        }
        if (oldId == selectableId && lengthById[selectableId] == textLength) return
        keyById.remove(selectableId)?.let { idByKey.remove(it) }
        keyById[selectableId] = key
        idByKey[key] = selectableId
        lengthById[selectableId] = textLength
        onSelectablePinned?.invoke(selectableId, key, textLength)
    }

    /** The id pinned to [key], or a new id pinned to it that [pin] remaps once the piece composes. */
    fun idForKey(key: Any): Long =
        idByKey.getOrPut(key) { nextSelectableId().also { keyById[it] = key } }

    fun keyFor(selectableId: Long): Any? = keyById[selectableId]

    /** Resolves an id to its key, and the key through [documentOffsetOf] to its document offset. */
    fun baseOffsetResolver(documentOffsetOf: (Any) -> Int?): (Long) -> Int? =
        { id -> keyFor(id)?.let(documentOffsetOf) }

    /** Empties the subselections and forgets the pins of ids that no subscribed text holds. */
    fun reset() {
        subselections = emptyLongObjectMap()
        val live = selectables.map { it.selectableId }.toSet()
        keyById.keys.retainAll(live)
        lengthById.keys.retainAll(live)
        idByKey.values.retainAll(live)
    }
}
