/*
 * Names the selection handle that is being dragged, as TextSelectionState reports it.
 */
package io.github.telsaza.textselection.driver

/** The handle at the start or at the end of the selection. */
enum class SelectionHandleKind {
    Start,
    End,
}
