/*
 * Creates a SelectionState inside composition that is saved and restored through its saver when
 * the host is recreated.
 */
@file:JvmName("SelectionStateKt")

package io.github.telsaza.textselection

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * Allows for storing selection state within a Composable.
 * This state is preserved across recompositions and process death.
 *
 * Example Usage:
 * ```
 * @Composable
 * fun MySelectableScreen() {
 *     val selectionState = rememberSelectionState()
 *     MySelectionContainer(selectionState = selectionState) {
 *         // ... your selectable content ...
 *     }
 * }
 * ```
 */
@Composable
fun rememberSelectionState(): SelectionState {
    // The init lambda runs only when nothing was restored, so a new SelectionState is built only
    // on first composition.
    return rememberSaveable(saver = SelectionState.saver) {
        SelectionState()
    }
}
