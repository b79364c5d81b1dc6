/*
 * Names the two selection handles that a touch selection shows.
 */
package io.github.telsaza.textselection.internal

/** A selection handle: the one at the selection's start anchor or the one at its end anchor. */
internal enum class Handle {
    SelectionStart,
    SelectionEnd,
}
