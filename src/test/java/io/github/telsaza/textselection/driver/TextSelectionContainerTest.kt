/*
 * Tests of the library's jobs through TextSelectionContainer and SelectableText as a user joins
 * them: mouse and touch selection, copy, the document selection calls, the toolbar policies, a
 * lazy list and the restoration of a SelectionState.
 */
package io.github.telsaza.textselection.driver

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import io.github.telsaza.textselection.SelectionContainer
import io.github.telsaza.textselection.SelectionState
import io.github.telsaza.textselection.rememberSelectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Both texts are 11 characters, so the document is 22 characters long.
 */
private val texts = listOf("Hello world", "Second text")
/**
 * The offsets at which the texts start, then the document length.
 */
private val starts = listOf(0, 11, 22)

/** A clipboard that keeps what it is given. */
@Suppress("DEPRECATION")
private class FakeClipboard : ClipboardManager {
    // Holds the last text set, so tests can read what a copy produced.
    var copied: AnnotatedString? = null
    override fun setText(annotatedString: AnnotatedString) {
        copied = annotatedString
    }
    override fun getText() = copied
}

/** A platform toolbar that counts its showings and keeps the Select all it was given. */
private class FakePlatformToolbar : TextToolbar {
    /**
     * Counts calls to showMenu, so a test can see whether a policy reached the platform toolbar.
     */
    var shows = 0
    /**
     * The last Select all callback handed over, so a test can invoke it as a user tapping the menu
     * would.
     */
    var selectAll: (() -> Unit)? = null
    override var status = TextToolbarStatus.Hidden
    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?,
    ) {
        shows++
        selectAll = onSelectAllRequested
        status = TextToolbarStatus.Shown
    }
    override fun hide() {
        status = TextToolbarStatus.Hidden
    }
}

@OptIn(ExperimentalTestApi::class)
class TextSelectionContainerTest {
    /**
     * Installed through LocalClipboardManager in document().
     */
    private val clipboard = FakeClipboard()
    private val platformToolbar = FakePlatformToolbar()
    /**
     * Snapshot state read inside setContent, so assigning it in the middle of a test recomposes
     * the container with the new policy.
     */
    private var policy: SelectionToolbar by mutableStateOf(SelectionToolbar.None)

    /** Composes [texts] as one document in a container with [policy]; returns its state. */
    private fun ComposeUiTest.document(): TextSelectionState {
        // Assigned during the first composition, which setContent runs before it returns.
        lateinit var state: TextSelectionState
        setContent {
            @Suppress("DEPRECATION")
            CompositionLocalProvider(
                LocalClipboardManager provides clipboard,
                LocalTextToolbar provides platformToolbar,
            ) {
                // Offsets 0 to 10 map to key 0 and 11 to 21 to key 1. The end, 22, gives 22 / 11 =
                // 2, which is capped to 1, and any offset past 22 gives null.
                state = rememberTextSelectionState(
                    documentOffsetOf = { key -> starts[key as Int] },
                    documentKeyAt = { offset -> if (offset in 0..22) minOf(offset / 11, 1) else null },
                    documentLength = { 22 },
                )
                // The padding leaves room inside the container, so drags that start or end just
                // outside the texts still land in it.
                TextSelectionContainer(state, Modifier.padding(40.dp), toolbar = policy) {
                    Column { texts.forEachIndexed { i, text -> SelectableText(text, selectionKey = i) } }
                }
            }
        }
        return state
    }

    /**
     * Bounds in root coordinates, which the drag helpers take as input.
     */
    private fun ComposeUiTest.bounds(text: String) = onNodeWithText(text).fetchSemanticsNode().boundsInRoot

    /** A primary-button mouse drag between two points in root coordinates. */
    private fun ComposeUiTest.mouseDrag(from: Offset, to: Offset) {
        // performMouseInput works in the first text's local coordinates, so each root point has
        // this origin subtracted.
        val origin = bounds(texts[0]).topLeft
        onNodeWithText(texts[0]).performMouseInput {
            moveTo(from - origin)
            press()
            // The extra midpoint move gives the drag a position change, which the pointer handler
            // needs before it reports an update.
            moveTo((from + to) / 2f - origin)
            moveTo(to - origin)
            release()
        }
    }

    /** Drags from the first text's start to below the last text. */
    private fun ComposeUiTest.selectBothTexts() =
        mouseDrag(bounds(texts[0]).topLeft + Offset(1f, 1f), bounds(texts[1]).bottomLeft + Offset(1f, 20f))

    @Test
    fun mouseDragSelectsAcrossTextsInBothDirections() = runComposeUiTest {
        val state = document()
        selectBothTexts()
        // The drag runs from offset 0 to the document end at 22.
        assertEquals(SelectionRange(0, 22), state.selectionRange)
        // Each text that holds part of the selection yields one entry, in document order.
        assertEquals(texts, state.selectedTexts.map { it.text })

        // Dragging up from the end of the second text to above the first covers the same range,
        // now flagged as reversed.
        mouseDrag(bounds(texts[1]).bottomRight - Offset(1f, 1f), bounds(texts[0]).topLeft - Offset(0f, 10f))
        assertEquals(SelectionRange(0, 22, isReversed = true), state.selectionRange)

        // Press and release at one point move nothing, so only the start and end of a selection
        // are reported.
        mouseDrag(bounds(texts[0]).center, bounds(texts[0]).center)
        assertNull("a click clears", state.selectionRange)
    }

    @Test
    fun ctrlCCopiesTheSelectedTexts() = runComposeUiTest {
        document()
        selectBothTexts()
        // The copy is sent to whichever node holds focus after the drag.
        onNode(isFocused()).performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.C) } }
        // The texts are joined with a newline.
        assertEquals("Hello world\nSecond text", clipboard.copied?.text)
    }

    @Test
    fun stateSelectsClearsAndResetsByDocumentOffsets() = runComposeUiTest {
        val state = document()
        // Offsets 6 to 11 of the first text give "world", and 11 to 15 give offsets 0 to 4 of the
        // second, "Seco".
        runOnIdle { assertTrue(state.select(SelectionRange(6, 15))) }
        assertEquals(SelectionRange(6, 15), state.selectionRange)
        assertEquals(listOf("world", "Seco"), state.selectedTexts.map { it.text })
        // 6..15 is not the whole 0..22.
        assertFalse(state.isWholeDocumentSelected())

        runOnIdle { assertTrue(state.selectWholeDocument()) }
        assertTrue(state.isWholeDocumentSelected())
        runOnIdle { state.clear() }
        assertNull(state.selectionRange)

        // select and reset run in one idle block, so reset comes after the selection has been
        // made.
        runOnIdle { state.select(SelectionRange(0, 4)); state.reset() }
        assertFalse(state.hasSelection)
        assertTrue(state.selectedTexts.isEmpty())
        // 30 is past the document length, so documentKeyAt gives null and select reports failure.
        runOnIdle { assertFalse("no key at 30", state.select(SelectionRange(0, 30))) }
    }

    @Test
    fun drawnToolbarRunsActionsAndPagesWideOnes() = runComposeUiTest {
        // Counts runs of the Copy action, apart from the clipboard.
        var copied = 0
        // Eight long labels overflow the toolbar's width, so the drawn toolbar has to page.
        val wide = List(8) { i -> "A rather long toolbar action label $i" }
        policy = SelectionToolbar.Drawn(
            SelectionToolbarSpec(
                actions = { scope ->
                    listOf(SelectionToolbarAction("copy", "Copy") { scope.copy?.invoke(); copied++ }) +
                        wide.map { SelectionToolbarAction(it, it) {} }
                },
            ),
        )
        val state = document()
        selectBothTexts()
        onNodeWithText("Copy").performClick()
        assertEquals(1, copied)
        // Clicking Copy both runs the action and fills the clipboard.
        assertEquals("Hello world\nSecond text", clipboard.copied?.text)

        runOnIdle { state.selectWholeDocument() }
        // The toolbar's first page cannot hold the last wide label.
        onNodeWithText(wide.last()).assertIsNotDisplayed()
        // The ellipsis turns to the next page, on which Copy is no longer displayed.
        onNodeWithText("…").performClick()
        onNodeWithText("Copy").assertIsNotDisplayed()
    }

    @Test
    fun itemsRightClickMenuListsEnabledActionsOnly() = runComposeUiTest {
        policy = SelectionToolbar.Items(
            SelectionToolbarSpec(
                actions = {
                    listOf(
                        SelectionToolbarAction("on", "Enabled action") {},
                        SelectionToolbarAction("off", "Disabled action", enabled = false) {},
                    )
                },
            ),
        )
        document()
        selectBothTexts()
        // With the Items policy nothing shows after a selection until a right click.
        onNodeWithText("Enabled action").assertDoesNotExist()
        // A secondary button is ignored by the selection gestures and left to the context menu.
        onNodeWithText(texts[0]).performMouseInput { rightClick(center) }
        onNodeWithText("Enabled action").assertExists()
        // Actions with enabled = false are left out of the menu.
        onNodeWithText("Disabled action").assertDoesNotExist()
    }

    @Test
    fun platformToolbarSelectsTheWholeDocumentAndNoneShowsNothing() = runComposeUiTest {
        policy = SelectionToolbar.Platform
        val state = document()
        // The drag stays inside the first text.
        mouseDrag(bounds(texts[0]).topLeft + Offset(1f, 1f), bounds(texts[0]).bottomRight - Offset(1f, 1f))
        // A selection under the Platform policy shows the platform menu once.
        assertEquals(1, platformToolbar.shows)
        // Invokes the Select all the platform menu was given, as tapping it would.
        runOnIdle { platformToolbar.selectAll!!() }
        assertTrue(state.isWholeDocumentSelected())

        val shows = platformToolbar.shows
        // Switching the policy recomposes the container without recreating the state.
        policy = SelectionToolbar.None
        selectBothTexts()
        // Under None a new selection never reaches the platform toolbar.
        assertEquals(shows, platformToolbar.shows)
    }

    @Test
    fun touchSelectsAWordAndDragsAHandle() = runComposeUiTest {
        val state = document()
        val first = bounds(texts[0])
        // A long press three quarters of the way across "Hello world" lands in "world", and a
        // finger long press selects the word under it.
        onNodeWithText(texts[0]).performTouchInput { longClick(Offset(width * 0.75f, height / 2f)) }
        assertEquals(listOf("world"), state.selectedTexts.map { it.text })

        // A point 10dp below the first text's right edge, where the test expects the end handle to
        // be drawn.
        val handle = Offset(first.width - 1f, first.height + with(density) { 10.dp.toPx() })
        // The target is given relative to the first text, 10 pixels below the second text's
        // bottom-right corner.
        val target = bounds(texts[1]).bottomRight - first.topLeft + Offset(0f, 10f)
        onNodeWithText(texts[0]).performTouchInput {
            down(handle)
            moveTo((handle + target) / 2f)
            moveTo(target)
        }
        // While the finger stays down, the state reports which handle is dragged and where.
        assertEquals(SelectionHandleKind.End, state.activeHandle)
        assertNotNull(state.handleDragPosition)
        onNodeWithText(texts[0]).performTouchInput { up() }
        // Lifting the finger clears both.
        assertNull(state.activeHandle)
        assertNull(state.handleDragPosition)
        // An end past offset 11 means the handle moved into the second text.
        assertTrue(state.selectionRange!!.endExclusive > 11)
    }

    @Test
    fun lazyListPieceScrolledOutAndBackPaintsItsPartAgain() = runComposeUiTest {
        lateinit var state: TextSelectionState
        setContent {
            // Each "Line NN" is 7 characters, so key k starts at 7 * k, and the 40 lines end at
            // 280.
            state = rememberTextSelectionState(
                documentOffsetOf = { key -> key as Int * 7 },
                documentKeyAt = { offset -> if (offset in 0..280) minOf(offset / 7, 39) else null },
                documentLength = { 280 },
            )
            // A 100dp window composes only a few lines at a time.
            TextSelectionContainer(state, Modifier.height(100.dp)) {
                LazyColumn {
                    items(40, key = { it }) { i -> SelectableText("Line %02d".format(i), selectionKey = i) }
                }
            }
        }
        runOnIdle { state.select(SelectionRange(0, 14)) }
        // The list keeps the window it leaves composed, so it scrolls away twice.
        onNode(hasScrollToIndexAction()).performScrollToIndex(20)
        // By now the selected lines are no longer composed, so no composed text reports a selected
        // part.
        onNode(hasScrollToIndexAction()).performScrollToIndex(39)
        assertTrue(state.selectedTexts.isEmpty())
        onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // Composed again, the lines paint their parts once more, and the range is unchanged.
        assertEquals(listOf("Line 00", "Line 01"), state.selectedTexts.map { it.text })
        assertEquals(SelectionRange(0, 14), state.selectionRange)
    }

    @Test
    fun rememberedSelectionStateIsRestored() = runComposeUiTest {
        // The registry starts with nothing to restore and accepts every value for saving.
        var registry = SaveableStateRegistry(null) { true }
        var shown by mutableStateOf(true)
        lateinit var selectionState: SelectionState
        setContent {
            if (shown) {
                CompositionLocalProvider(LocalSaveableStateRegistry provides registry) {
                    // Remembered through the registry provided above, so it can be saved and
                    // restored.
                    selectionState = rememberSelectionState()
                    SelectionContainer(selectionState = selectionState) {
                        Column { texts.forEachIndexed { i, text -> SelectableText(text, selectionKey = i) } }
                    }
                }
            }
        }
        selectBothTexts()
        val selected = selectionState.selection
        assertNotNull(selected)
        runOnIdle {
            // The saved values seed a new registry before the content is removed, so coming back
            // restores from them.
            registry = SaveableStateRegistry(registry.performSave()) { true }
            shown = false
        }
        // Showing the content again builds a new state from the new registry.
        runOnIdle { shown = true }
        runOnIdle { assertEquals(selected, selectionState.selection) }
    }
}
