/*
 * A fun interface, so a lambda from scope to action list can implement it.
 */
package io.github.telsaza.textselection.driver

/**
 * Produces the actions shown in the selection toolbar for the given [SelectionToolbarScope].
 */
fun interface SelectionToolbarActions {
    fun actionsFor(scope: SelectionToolbarScope): List<SelectionToolbarAction>
}
