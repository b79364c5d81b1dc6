/*
 * Pairs the toolbar's actions with an optional composable that draws the action list.
 */
package io.github.telsaza.textselection.driver

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable

/**
 * renderer is null unless a caller gives one.
 */
@Immutable
class SelectionToolbarSpec(
    val actions:  SelectionToolbarActions,
    val renderer: (@Composable  (List<SelectionToolbarAction>) -> Unit)? = null,
)
