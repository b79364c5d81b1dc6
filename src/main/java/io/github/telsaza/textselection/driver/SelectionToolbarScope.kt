/*
 * Carries the current selection range and the callbacks a toolbar can call to select, copy or
 * dismiss.
 */
package io.github.telsaza.textselection.driver

import androidx.compose.runtime.Immutable

/**
 * A null callback marks an action that is not offered; selectAllComposed and dismiss are never
 * null.
 */
@Immutable
class SelectionToolbarScope internal constructor(
    val selectionRange: SelectionRange?,
    val selectWholeDocument: (() -> Unit)?,
    val selectAllComposed: () -> Unit,
    val copy: (() -> Unit)?,
    val dismiss: () -> Unit,
)
