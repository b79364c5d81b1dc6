/*
 * One text that takes part in a selection container's selection, as the manager reads it.
 */
package io.github.telsaza.textselection

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

/**
 * A text registered with a [SelectionRegistrar]. The manager maps positions to offsets through
 * [textLayoutResult] and finds the text's box through [layoutCoordinates].
 */
interface Selectable {
    /** The id that the registrar gave this text. */
    val selectableId: Long

    /** The text as last laid out; empty before the first layout. */
    val text: AnnotatedString

    /** The text's coordinates while they are attached, else null. */
    val layoutCoordinates: LayoutCoordinates?

    /** The text's latest layout, or null before the first layout. */
    val textLayoutResult: TextLayoutResult?
}
