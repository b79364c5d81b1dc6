package io.github.telsaza.textselection.driver

import androidx.compose.runtime.Immutable

/**
 * One actionable item in a selection toolbar, identified by [id] and shown as [label].
 * [onInvoke] is the action run for the item; [enabled] tells whether it is available.
 */
@Immutable
data class SelectionToolbarAction(
    val id: String,
    val label: String,
    val enabled: Boolean = true,
    val onInvoke: () -> Unit,
)
