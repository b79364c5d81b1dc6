/*
 * Turns a Selection, whose endpoints are offsets within separate selectables, into one
 * SelectionRange over a flat offset space. Each endpoint's offset is added to the base offset that
 * the lookup returns for its selectable.
 */
@file:JvmName("SelectionRangeKt")

package io.github.telsaza.textselection.driver

import io.github.telsaza.textselection.Selection

/**
 * Resolves a [Selection] to a concrete [SelectionRange] over flat offsets.
 *
 * Returns `null` when the base offset of either endpoint cannot be resolved.
 *
 * @param baseOffsetOf resolves a selectable id to its flat base offset, or `null` if it is unknown.
 */
internal fun Selection.toRange(baseOffsetOf: (selectableId: Long) -> Int?): SelectionRange? {
    val startBase = baseOffsetOf(start.selectableId) ?: return null
    val endBase = baseOffsetOf(end.selectableId) ?: return null
    val rawStart = startBase + start.offset
    val rawEnd = endBase + end.offset
    // Normalize: the selection may run end → start (dragging backward). Keep the direction in
    // isReversed.
    return if (rawStart <= rawEnd) {
        SelectionRange(start = rawStart, endExclusive = rawEnd, isReversed = false)
    } else {
        // For example, base 100 with offset 4 as start and base 40 with offset 2 as end give
        // rawStart 104 and rawEnd 42. The result is [42, 104) reversed.
        SelectionRange(start = rawEnd, endExclusive = rawStart, isReversed = true)
    }
}
