/*
 * Provides the desktop side of the selection toolbar hooks: there is no native text toolbar, and
 * the content slot gets a right-click menu built from a SelectionToolbarItemSource. On macOS with
 * an AWT window, one AWT PopupMenu attached to that window is refilled from the source on each
 * open and shown at the click point. Elsewhere a Compose ContextMenuArea lists only the enabled
 * actions. A null source renders the content with no menu.
 */
package io.github.telsaza.textselection.driver

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.contextMenuOpenDetector
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.LocalAwtWindow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.TextToolbar
import java.awt.MenuItem
import java.awt.PopupMenu
import java.util.Locale

/**
 * Evaluated once when the file's class loads; a missing os.name property counts as not macOS.
 */
private val isMacOs: Boolean =
    System.getProperty("os.name")?.lowercase(Locale.ROOT)?.startsWith("mac") ?: false

/**
 * Desktop has no native text toolbar, so this always returns null.
 */
@Composable
internal fun rememberNativeItemToolbar(source: SelectionToolbarItemSource): TextToolbar? = null

private var drawnBarIsPlatformFallback: Boolean = false

/**
 * Whether the drawn bar is acting as the platform fallback; never set on desktop, so always false.
 */
internal val DrawnBarIsPlatformFallback: Boolean
    get() = drawnBarIsPlatformFallback

@Composable
internal fun NativeSelectionContextMenu(source: SelectionToolbarItemSource?, content: @Composable () -> Unit) {
    if (source == null) {
        content()
        return
    }
    val window = LocalAwtWindow.current
    // The native AWT popup is only used on macOS with an AWT window available.
    val useNativeMenu: Boolean = isMacOs && window != null

    if (!useNativeMenu) {
        // Non-mac desktop, or macOS without an AWT window: a Compose right-click menu
        // over the enabled actions, rebuilt each time the menu opens.
        val items = remember(source) {
            { enabledItems(source).map { action -> ContextMenuItem(label = action.label, onClick = action.onInvoke) } }
        }
        ContextMenuArea(items = items, content = content)
        return
    }

    val density by rememberUpdatedState(LocalDensity.current.density)
    // Refreshed on every layout pass, so the click position, which is local to the content, can be
    // shifted into window coordinates.
    var contentOriginInWindow by remember { mutableStateOf(Offset.Zero) }

    // One popup per window. The effect below adds it to the window and removes it when the window
    // changes or this composable leaves the composition.
    val menu = remember(window) { PopupMenu() }
    DisposableEffect(window, menu) {
        window.add(menu)
        onDispose { window.remove(menu) }
    }

    val detectorModifier = Modifier
        .onGloballyPositioned { contentOriginInWindow = it.localToWindow(Offset.Zero) }
        .contextMenuOpenDetector { localPosition ->
            val items = source.items()
            // Nothing is shown when the source yields no items.
            if (items.isEmpty()) return@contextMenuOpenDetector
            repopulate(menu, items)
            // Zero or negative density falls back to 1. For example, with density 2, content
            // origin (100, 40) and a click at (20, 10), the menu opens at (60, 25).
            val scale = if (density > 0f) density else 1f
            // AWT show() takes logical px; Compose hands us physical px relative to
            // the window -> divide out the scale.
            val x = ((contentOriginInWindow.x + localPosition.x) / scale).toInt()
            val y = ((contentOriginInWindow.y + localPosition.y) / scale).toInt()
            menu.show(window, x, y)
        }

    Box(modifier = detectorModifier, contentAlignment = Alignment.TopStart) { content() }
}

/** Only the actions that are enabled. */
private fun enabledItems(source: SelectionToolbarItemSource): List<SelectionToolbarAction> =
    source.items().filter { it.enabled }

/**
 * Clears the previous entries first so items from earlier openings don't pile up. Disabled actions
 * stay listed but greyed out and get no listener, unlike the Compose path, which drops them.
 */
private fun repopulate(menu: PopupMenu, items: List<SelectionToolbarAction>) {
    menu.removeAll()
    items.forEach { action ->
        val menuItem = MenuItem(action.label)
        menuItem.isEnabled = action.enabled
        if (action.enabled) {
            menuItem.addActionListener { action.onInvoke() }
        }
        menu.add(menuItem)
    }
}
