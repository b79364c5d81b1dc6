/*
 * A Selectable over one text whose latest layout and coordinates are read through callbacks, so
 * it always sees the newest of each without subscribing again.
 */
package io.github.telsaza.textselection

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

/**
 * The [Selectable] of one text, reading [coordinatesCallback] and [layoutResultCallback] on each
 * access.
 */
internal class MultiWidgetSelectionDelegate(
    override val selectableId: Long,
    private val coordinatesCallback: () -> LayoutCoordinates?,
    private val layoutResultCallback: () -> TextLayoutResult?,
) : Selectable {
    override val text: AnnotatedString
        get() = layoutResultCallback()?.layoutInput?.text ?: AnnotatedString("")

    override val layoutCoordinates: LayoutCoordinates?
        get() = coordinatesCallback()?.takeIf { it.isAttached }

    override val textLayoutResult: TextLayoutResult?
        get() = layoutResultCallback()
}
