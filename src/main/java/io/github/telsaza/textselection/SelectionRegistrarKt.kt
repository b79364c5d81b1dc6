/*
 * Supplies a null-tolerant check for whether a selectable id has a subselection, and a composition
 * local that carries the current registrar.
 */
@file:JvmName("SelectionRegistrarKt")

package io.github.telsaza.textselection

import androidx.compose.runtime.compositionLocalOf

/**
 * A helper extension function on the [SelectionRegistrar] interface.
 * This allows for a convenient check on the nullable `subselections` property of the registrar.
 * This extension handles the case where the registrar itself might be null,
 * safely returning false.
 */
fun SelectionRegistrar?.hasSelection(selectableId: Long): Boolean =
    this?.subselections?.containsKey(selectableId) ?: false // Safely check for key.

/**
 * The default is null, so without a provider higher in the tree, hasSelection reports false for
 * every id.
 */
val LocalSelectionRegistrar = compositionLocalOf<SelectionRegistrar?> { null }
