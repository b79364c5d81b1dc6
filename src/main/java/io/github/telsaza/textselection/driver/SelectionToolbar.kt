/*
 * A sealed set of toolbar modes, so a when over it can be exhaustive. The three objects carry no
 * data, while Items and Drawn each wrap a SelectionToolbarSpec. Items adds a flag for platforms
 * without a native toolbar.
 *
 * Shows a text-selection toolbar in a popup, splitting its actions into width-limited pages.
 * SelectionToolbarPopup returns early unless the host toolbar is shown with a selection rectangle.
 * It then assigns the spec and host callbacks on a remembered SelectionToolbarItemSource and reads
 * its items. The popup is placed by a position provider built from that rectangle and the style
 * gap, and it draws either the custom renderer or DefaultSelectionToolbar. DefaultSelectionToolbar
 * measures every label plus a trailing "…" label, groups them into pages with paginate, and places
 * the current page left to right. Tapping "…" increments the shared page counter.
 */
package io.github.telsaza.textselection.driver

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.TextToolbarStatus
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * What, if anything, the selection toolbar shows beside a selection.
 *
 * - [Platform] uses the host platform's native toolbar.
 * - [PlatformUnmodified] uses the native toolbar without changes.
 * - [None] shows no toolbar.
 * - [Items] shows the actions of a [SelectionToolbarSpec].
 * - [Drawn] draws the toolbar of a [SelectionToolbarSpec].
 */
sealed interface SelectionToolbar {
    data object Platform : SelectionToolbar

    data object PlatformUnmodified : SelectionToolbar

    data object None : SelectionToolbar

    data class Items(
        val spec: SelectionToolbarSpec,
        /**
         * When `true`, the items are also drawn where the native toolbar is not supported.
         * Defaults to `false`.
         */
        val drawWhereUnsupported: Boolean = false,
    ) : SelectionToolbar

    data class Drawn(val spec: SelectionToolbarSpec) : SelectionToolbar
}

/** Id of the synthetic pagination control. Invoking it pages the toolbar; it is never a real action. */
const val OVERFLOW_ID: String = "textselection.overflow"
/**
 * This label is measured on every pass, but it is placed only when the actions need more than one
 * page.
 */
private const val OVERFLOW_LABEL: String = "…"

/**
 * The built-in selection toolbar: a rounded row of [actions], styled by [style]. Renders nothing when
 * there are no actions.
 *
 * When the actions don't fit the available width, they are split into pages and a trailing "…" item
 * advances to the next page.
 */
@Composable
public fun DefaultSelectionToolbar(
    actions: List<SelectionToolbarAction>,
    style: SelectionToolbarStyle = defaultSelectionToolbarStyle(),
) {
    if (actions.isEmpty()) return
    var page by remember(actions.size) { mutableStateOf(0) }
    SubcomposeLayout(
        modifier =
            Modifier
                .shadow(style.elevation, style.shape)
                .clip(style.shape)
                .background(style.containerColor),
    ) { constraints ->
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        // Every action label and the overflow label are subcomposed in one slot. They are measured
        // with zero minimums so each one reports its natural width. Because the overflow label
        // comes last, last() and dropLast(1) separate it from the action labels.
        val placeables =
            subcompose(Unit) {
                actions.forEach { ToolbarLabel(action = it, style = style) }
                ToolbarLabel(
                    SelectionToolbarAction(OVERFLOW_ID, OVERFLOW_LABEL) { page++ },
                    style,
                )
            }.map { it.measure(loose) }
        val overflow = placeables.last()
        val items = placeables.dropLast(1)
        // Example: item widths 100, 100 and 100, an overflow width of 40, and 250 available. The
        // total of 300 exceeds 250, so the first page takes items 0 and 1 (40+100+100=240), and
        // adding item 2 would reach 340. Item 2 goes on a second page.
        val pages = paginate(items.map { it.width }, overflow.width, constraints.maxWidth)
        val visible =
            pages[page.mod(pages.size)].map(items::get) + (if (pages.size > 1) listOf(overflow) else emptyList())
        // The row is as tall as its tallest visible item. Shorter items are centred vertically
        // within it.
        val height = visible.maxOfOrNull { it.height } ?: 0
        // The row is exactly as wide as the sum of the visible item widths.
        layout(visible.sumOf { it.width }, height) {
            var x = 0
            visible.forEach { placeable ->
                placeable.placeRelative(x, (height - placeable.height) / 2)
                x += placeable.width
            }
        }
    }
}

/** Partitions items into the fewest `[start, end)` pages whose items (plus the trailing "…") fit [available]. */
private fun paginate(
    itemWidths: List<Int>,
    overflowWidth: Int,
    available: Int,
): List<List<Int>> {
    // A single empty page keeps the caller's pages[page.mod(pages.size)] lookup valid.
    if (itemWidths.isEmpty()) return listOf(emptyList())
    // When every item fits, no width is set aside for "…", and it is not shown.
    if (itemWidths.sum() <= available) return listOf(itemWidths.indices.toList())
    val pages = mutableListOf<List<Int>>()
    var index = 0
    while (index < itemWidths.size) {
        val start = index
        // Each page's budget starts with the overflow width because every page in a multi-page
        // layout ends with "…".
        var width = overflowWidth
        // Force at least one item per page so a single oversized label can never stall pagination.
        while (index < itemWidths.size && width + itemWidths[index] <= available) width += itemWidths[index++]
        if (index == start) index++
        pages += (start until index).toList()
    }
    return pages
}

/** One clickable, single-line toolbar label. */
@Composable
private fun ToolbarLabel(
    action: SelectionToolbarAction,
    style: SelectionToolbarStyle,
) {
    // The minimum size, clip and click area all apply before the padding. As a result, the whole
    // padded box is the touch target, and its ripple is clipped to the style shape. A disabled
    // action gets no click handler.
    Box(
        modifier =
            Modifier
                .defaultMinSize(minWidth = style.minItemWidth, minHeight = style.minItemHeight)
                .clip(style.shape)
                .clickable(enabled = action.enabled, onClick = action.onInvoke)
                .padding(style.itemPadding),
        contentAlignment = Alignment.Center,
    ) {
        // Disabled actions use disabledContentColor. A maxLines value of 1 keeps each label on one
        // row, so the item heights stay uniform.
        BasicText(
            text = action.label,
            style =
                style.textStyle.copy(
                    color = if (action.enabled) style.contentColor else style.disabledContentColor,
                ),
            maxLines = 1,
        )
    }
}

/**
 * Shows the selection toolbar for [state] in a popup anchored to the host's selection rectangle, rendering
 * `spec.renderer(actions)` when supplied, else the [DefaultSelectionToolbar] styled by [style].
 *
 * Renders nothing unless the host toolbar is shown with a selection rectangle and there are actions. The
 * items are recomputed from the live selection on every recomposition.
 */
@Composable
internal fun SelectionToolbarPopup(
    host: HostTextToolbar,
    spec: SelectionToolbarSpec,
    state: TextSelectionState,
    style: SelectionToolbarStyle,
) {
    // Nothing is drawn while the host toolbar is hidden or while it has no selection rectangle to
    // anchor to.
    if (host.status != TextToolbarStatus.Shown) return
    val rect = host.selectionRect ?: return
    // Remembered per state; its wiring is refreshed on every recomposition.
    val source = remember(state) { SelectionToolbarItemSource(state) }
    // These fields are assigned on every recomposition, before items() is called. This keeps the
    // remembered source in line with the current spec and host callbacks.
    source.spec = spec
    source.engineCopy = host.onCopyRequested
    source.engineSelectAllComposed = host.onSelectAllRequested
    val items = source.items()
    // An empty item list shows no popup at all, not an empty container.
    if (items.isEmpty()) return
    val density = LocalDensity.current
    // The gap is rounded to whole pixels because the position provider works in integer pixel
    // offsets.
    val verticalGapPx = with(density) { style.gap.roundToPx() }
    val provider = SelectionToolbarPositionProvider(selectionRect = rect, gapPx = verticalGapPx)
    // Non-focusable, unclipped popup; a custom `spec.renderer` takes precedence over the built-in row.
    Popup(
        popupPositionProvider = provider,
        properties = PopupProperties(focusable = false, clippingEnabled = false),
        content = {
            val custom = spec.renderer
            if (custom != null) custom(items) else DefaultSelectionToolbar(items, style)
        },
    )
}

/**
 * Builder for a [SelectionToolbarStyle] with a fixed minimum item width and gap; the content padding
 * defaults to 4.dp.
 */
internal fun selectionToolbarStyle(
    containerColor: Color,
    contentColor: Color,
    shape: Shape,
    elevation: Dp,
    contentPadding: PaddingValues = PaddingValues(4.dp),
    itemPadding: PaddingValues = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
    itemSpacing: Dp = 0.dp,
    minItemHeight: Dp = 48.dp,
    textStyle: TextStyle = TextStyle(fontSize = 14.sp),
): SelectionToolbarStyle =
    SelectionToolbarStyle(
        containerColor = containerColor,
        contentColor = contentColor,
        disabledContentColor = contentColor.copy(alpha = 0.38f),
        shape = shape,
        elevation = elevation,
        contentPadding = contentPadding,
        itemPadding = itemPadding,
        minItemWidth = 48.dp,
        minItemHeight = minItemHeight,
        itemSpacing = itemSpacing,
        textStyle = textStyle,
        gap = 8.dp,
    )

/** A rounded [Shape] of uniform [radius] (saves consumers a one-off import). */
internal fun selectionToolbarShape(radius: Dp): Shape = RoundedCornerShape(radius)
