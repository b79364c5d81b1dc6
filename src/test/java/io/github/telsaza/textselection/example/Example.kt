/*
 * The library's example: a window whose LazyColumn of thirty paragraphs is one selectable
 * document, with the toolbar policy named by the first argument (Platform, PlatformUnmodified,
 * None, Items or Drawn; Drawn by default), a line that shows the selection range and a button
 * that selects the whole document.
 */
package io.github.telsaza.textselection.example

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import io.github.telsaza.textselection.driver.SelectableText
import io.github.telsaza.textselection.driver.SelectionToolbar
import io.github.telsaza.textselection.driver.SelectionToolbarAction
import io.github.telsaza.textselection.driver.SelectionToolbarSpec
import io.github.telsaza.textselection.driver.TextSelectionContainer
import io.github.telsaza.textselection.driver.rememberTextSelectionState

/**
 * Paragraph numbers of one or two digits give the paragraphs different lengths, so the offsets
 * have to come from starts.
 */
private val paragraphs = List(30) { i ->
    "Paragraph ${i + 1}. The quick brown fox jumps over the lazy dog, then rests in the shade."
}

/** The document offset at which each paragraph starts, then the document's length. */
private val starts = paragraphs.runningFold(0) { offset, text -> offset + text.length }

/**
 * The first argument names the toolbar policy.
 */
fun main(args: Array<String>) = application {
    // copy and selectWholeDocument can be null in the scope, and listOfNotNull then drops their
    // actions. The other two actions are listed every time.
    val spec = SelectionToolbarSpec(
        actions = { scope ->
            listOfNotNull(
                scope.copy?.let { SelectionToolbarAction("copy", "Copy", onInvoke = it) },
                scope.selectWholeDocument?.let { SelectionToolbarAction("document", "Select document", onInvoke = it) },
                SelectionToolbarAction("composed", "Select shown", onInvoke = scope.selectAllComposed),
                SelectionToolbarAction("dismiss", "Dismiss", onInvoke = scope.dismiss),
            )
        },
    )
    // A missing or unrecognised argument falls back to Drawn.
    val toolbar = when (args.firstOrNull() ?: "Drawn") {
        "Platform" -> SelectionToolbar.Platform
        "PlatformUnmodified" -> SelectionToolbar.PlatformUnmodified
        "None" -> SelectionToolbar.None
        "Items" -> SelectionToolbar.Items(spec, drawWhereUnsupported = true)
        else -> SelectionToolbar.Drawn(spec)
    }
    Window(onCloseRequest = ::exitApplication, title = "Text selection example") {
        // A key is a paragraph index, and its offset is that paragraph's start.
        val state = rememberTextSelectionState(
            documentOffsetOf = { key -> starts[key as Int] },
            documentKeyAt = { offset ->
                if (offset in 0..starts.last()) starts.indexOfLast { it <= offset }.coerceAtMost(paragraphs.lastIndex) else null
            },
            documentLength = { starts.last() },
        )
        Column(Modifier.fillMaxSize().background(Color.White).padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Reads the state's range, so the line updates with each selection and shows
                // "none" when there is none.
                BasicText("Selection: ${state.selectionRange ?: "none"}", Modifier.weight(1f))
                BasicText(
                    "Select document",
                    Modifier.background(Color(0xFF1E63D6)).clickable { state.selectWholeDocument() }.padding(8.dp),
                    style = TextStyle(color = Color.White),
                )
            }
            // weight(1f) gives the list the height the header row leaves.
            TextSelectionContainer(state, Modifier.weight(1f), toolbar = toolbar) {
                LazyColumn {
                    // The item key and the selection key are both the index, so a paragraph keeps
                    // one key when it leaves the list and comes back.
                    items(paragraphs.size, key = { it }) { i ->
                        SelectableText(paragraphs[i], selectionKey = i, modifier = Modifier.padding(vertical = 6.dp))
                    }
                }
            }
        }
    }
}
