/*
 * Provides a selection container driven by a TextSelectionState, and text that takes part in its
 * selection. TextSelectionContainer provides the selection colors and wires the registrar's remap
 * and pin callbacks back into the state. It picks the text toolbar from the SelectionToolbar
 * policy, then composes SelectionContainer with the state's engine state, manager slot and
 * registrar. Each SelectableText reads that registrar from the composition, pins its id to its
 * key, subscribes a delegate that reads its latest layout lazily, and draws its own slice of the
 * selection behind the text. The caller-owns-gestures flag flows from the container to every text
 * through LocalGesturesOwnedByCaller.
 */
package io.github.telsaza.textselection.driver

import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import io.github.telsaza.textselection.LocalSelectionRegistrar
import io.github.telsaza.textselection.MultiWidgetSelectionDelegate
import io.github.telsaza.textselection.SelectionContainer
import io.github.telsaza.textselection.internal.makeSelectionModifier

/**
 * `CompositionLocal` that [SelectableText] reads to learn whether the caller owns the
 * container's gestures. When true, the text installs no selection gesture modifier of its own.
 */
internal val LocalGesturesOwnedByCaller =
  compositionLocalOf { false }

/**
 * Selection container driven by a [TextSelectionState]. Wrap the widgets to be selected in this
 * container, and compose them below it:
 *
 * ### Example
 * ```
 * TextSelectionContainer(state = state) {
 *  Column {
 *    WidgetOne()
 *    WidgetTwo()
 *  }
 * }
 * ```
 *
 * @param state The selection state this container reads and updates.
 * @param modifier Modifiers to apply to the container.
 * @param gesturesOwnedByCaller Pass true when the caller handles the gestures of the composed
 *   content itself. The container then turns off its own long-press handling and nested
 *   [SelectableText]s add no selection gesture modifier. Defaults to `false`.
 * @param colors [SelectionColors] for this container, provided as `LocalTextSelectionColors`. By
 *   default, uses [SelectionColors.default].
 * @param toolbar The [SelectionToolbar] policy for this container: which text toolbar is installed
 *   for the content and whether an in-container bar is drawn. Defaults to
 *   [SelectionToolbar.Platform], the platform toolbar with **Select all** acting on this container.
 * @param content The content composed below the container.
 */
@Composable
fun TextSelectionContainer(
  state: TextSelectionState,
  modifier: Modifier = Modifier,
  gesturesOwnedByCaller: Boolean = false,
  colors: SelectionColors = SelectionColors.default,
  toolbar: SelectionToolbar = SelectionToolbar.Platform,
  content: @Composable () -> Unit,
) {
  CompositionLocalProvider(
    LocalTextSelectionColors provides
      TextSelectionColors(
        handleColor = colors.handleColor,
        backgroundColor = colors.backgroundColor,
      ),
  ) {
    // When a selectable's id is remapped, move the selection anchors on the old id to the new one.
    state.registrar.onSelectableRemapped = remember(state) {
      { oldId: Long, newId: Long ->
        state.rawSelection?.let { sel ->
          val s = sel.start; val e = sel.end
          // The selection is rewritten only when one of its anchors points at the old id, so
          // unrelated remaps cause no state write. For example, with start on id 3, end on id 5
          // and a remap from 3 to 7, the start becomes id 7 and the end stays on id 5.
          if (s.selectableId == oldId || e.selectableId == oldId) {
            state.rawSelection = sel.copy(
              start = if (s.selectableId == oldId) s.copy(selectableId = newId) else s,
              end = if (e.selectableId == oldId) e.copy(selectableId = newId) else e,
            )
          }
        }
      }
    }

    // Restore the subselection of a selectable once it is pinned to its key.
    state.registrar.onSelectablePinned = remember(state) {
      { selectableId, key, textLength ->
        state.restoreSubselection(selectableId, key, textLength)
      }
    }

    // Toolbar spec (if any) from the policy, and the item source that the native and drawn
    // toolbars read.
    val toolbarSpec: SelectionToolbarSpec? = when (toolbar) {
      is SelectionToolbar.Items -> toolbar.spec
      is SelectionToolbar.Drawn -> toolbar.spec
      else -> null
    }
    // The item source is remembered per state, so it survives recomposition. Its spec is
    // reassigned on every composition, so a changed policy reaches both toolbars without
    // recreating the source.
    val itemSource = remember(state) { SelectionToolbarItemSource(state) }
    itemSource.spec = toolbarSpec

    // Native toolbar for the spec; `null` without a spec or without a native item toolbar.
    val nativeToolbar = if (toolbarSpec != null) rememberNativeItemToolbar(itemSource) else null

    // Spec for the drawn bar: always for [SelectionToolbar.Drawn]; for [SelectionToolbar.Items]
    // only when there is no native toolbar and the drawn bar is the fallback or requested.
    val drawSpec: SelectionToolbarSpec? = when {
      // The order of these branches matters. Drawn always draws. For Items, a native toolbar
      // returns null before the fallback branch, so a native menu and a drawn bar are never both
      // shown.
      toolbar is SelectionToolbar.Drawn -> toolbar.spec
      toolbar is SelectionToolbar.Items && nativeToolbar != null -> null // native already present
      toolbar is SelectionToolbar.Items && (DrawnBarIsPlatformFallback || toolbar.drawWhereUnsupported) -> toolbar.spec
      else -> null
    }
    // The host toolbar and its style exist only when there is a drawn spec. The three-way null
    // check before SelectionToolbarPopup relies on this.
    val hostToolbar = if (drawSpec != null) remember { HostTextToolbar() } else null
    val toolbarStyle = if (drawSpec != null) defaultSelectionToolbarStyle() else null

    // The toolbar installed for the text subtree (`null` ⇒ leave the inherited/platform one).
    val platformToolbar = LocalTextToolbar.current
    // A null result leaves LocalTextToolbar as inherited. Every other branch replaces it for the
    // whole content subtree.
    val inCompositionToolbar = when (toolbar) {
      SelectionToolbar.Platform ->
        // Platform toolbar with Select-All acting on the whole container
        remember(platformToolbar, state) { DocumentSelectAllTextToolbar(platformToolbar, state) }
      SelectionToolbar.PlatformUnmodified ->
        // Inherit whatever the app/platform had before this container.
        null
      SelectionToolbar.None ->
        // No menu anywhere in this subtree.
        remember { NoTextToolbar() }
      is SelectionToolbar.Items ->
        // Native menu, else the drawn bar, else no menu.
        nativeToolbar ?: hostToolbar ?: remember { NoTextToolbar() }
      is SelectionToolbar.Drawn ->
        hostToolbar
    }

    // This installs the chosen toolbar around the container, so the container and its content see
    // the same LocalTextToolbar.
    WithTextToolbar(inCompositionToolbar) {
      // The modifier records the container's coordinates in the state on every global positioning,
      // and the lambda stores the manager into the state. The last argument turns on the
      // container's own long-press handling only when the caller does not own gestures.
      SelectionContainer(
        modifier.onGloballyPositioned { state.containerCoordinates = it },
        state.engineState,
        { state.manager = it },
        state.registrar,
        !gesturesOwnedByCaller,
      ) {
        // Nested SelectableTexts read this flag to decide whether to add their own selection
        // gesture modifier.
        CompositionLocalProvider(LocalGesturesOwnedByCaller provides gesturesOwnedByCaller) {
          // The item source is handed over only for the Items policy, so other policies get no
          // native context menu items.
          NativeSelectionContextMenu(
            source = if (toolbar is SelectionToolbar.Items) itemSource else null,
            content = content,
          )
        }
      }
    }

    // The drawn bar is composed as a sibling of the container and only when all three drawn-bar
    // values exist.
    if (hostToolbar != null && drawSpec != null && toolbarStyle != null) {
      SelectionToolbarPopup(hostToolbar, drawSpec, state, toolbarStyle)
    }
  }
}

@Composable
private fun WithTextToolbar(
  toolbar: TextToolbar?,
  content: @Composable () -> Unit,
) {
  // When no toolbar is given, content is composed directly, without providing anything.
  if (toolbar == null) content() else CompositionLocalProvider(LocalTextToolbar provides toolbar, content = content)
}

/**
 * [BasicText] that takes part in the selection of the enclosing [TextSelectionContainer].
 * Without a selection registrar it is a plain [BasicText].
 *
 * It registers a [MultiWidgetSelectionDelegate] and draws this text's part of the selection
 * behind it, using its own layout result.
 *
 * @param text The text to be displayed.
 * @param selectionKey Stable key identifying this text. The text's id is pinned to this key
 * together with the text length, so its selection can be restored.
 * @param modifier Modifiers to apply to this text.
 * @param style The [TextStyle] to apply to the text. See [BasicText].
 * @param overflow How visual overflow should be handled. See [BasicText].
 * @param softWrap Whether the text should break at soft line breaks. See [BasicText].
 * @param maxLines An optional maximum number of lines for the text to span, which should be
 * a positive integer. See [BasicText].
 * @param minLines An optional minimum number of lines for the text to span, which should be
 * a positive integer. See [BasicText].
 * @param onTextLayout Callback that is executed when text's layout is calculated. See [BasicText].
 */
@Composable
fun SelectableText(
  text: AnnotatedString,
  selectionKey: Any,
  modifier: Modifier = Modifier,
  style: TextStyle = TextStyle.Default,
  overflow: TextOverflow = TextOverflow.Clip,
  softWrap: Boolean = true,
  maxLines: Int = Int.MAX_VALUE,
  minLines: Int = 1,
  onTextLayout: ((TextLayoutResult) -> Unit)? = null,
) {
  val registrar = LocalSelectionRegistrar.current
  // Outside a container there is no registrar, so no id is allocated and no selection is drawn.
  if (registrar == null) {
    BasicText(text, modifier, style, onTextLayout, overflow, softWrap, maxLines, minLines)
    return
  }
  // The id is remembered per registrar, so moving to a different registrar allocates a fresh id.
  val selectableId = remember(registrar) { registrar.nextSelectableId() }
  val callerOwnsGestures = LocalGesturesOwnedByCaller.current
  val subselectionColor = LocalTextSelectionColors.current.backgroundColor
  // This holder is shared by the delegate, the gesture modifier and the drawing. They read it
  // through lambdas, so they see the newest coordinates and layout without resubscribing.
  val params = remember(registrar) { SelectableTextParams() }
  // Pin the id to the key during composition, before subscribing.
  (registrar as? PinnedSelectionRegistrar)?.pin(selectableId, selectionKey, text.length)

  // The effect is keyed on the registrar and the id. The id returned by subscribe is the one
  // passed to unsubscribe on disposal.
  DisposableEffect(registrar, selectableId) {
    val id = registrar.subscribe(
      MultiWidgetSelectionDelegate(
        selectableId = selectableId,
        coordinatesCallback = { params.layoutCoordinates },
        layoutResultCallback = { params.textLayoutResult },
      )
    )
    onDispose { registrar.unsubscribe(id) }
  }

  // When the caller owns gestures, an empty Modifier is used, so this text adds no selection
  // gestures of its own.
  val selectionModifier = if (callerOwnsGestures) {
    Modifier
  } else {
    makeSelectionModifier(registrar, selectableId) { params.layoutCoordinates }
  }
  BasicText(
    text,
    modifier
      .then(selectionModifier)
      .onGloballyPositioned { coords ->
        params.layoutCoordinates = coords
        // Each reposition is reported, so the registrar can react to this text moving.
        registrar.notifyPositionChange(selectableId)
      }
      .drawBehind {
        // Draw this text's part of the selection using its own layout result.
        val sub = registrar.subselections[selectableId] ?: return@drawBehind
        val layout = params.textLayoutResult ?: return@drawBehind
        // In a reversed selection the start offset lies after the end offset, so they are swapped
        // before drawing. For example, a crossed start of 8 and end of 3 draws the range from 3 to
        // 8.
        val (s, e) = if (!sub.isReversed) {
          sub.start.offset to sub.end.offset
        } else {
          sub.end.offset to sub.start.offset
        }
        // A collapsed range, where start equals end, draws nothing.
        if (s == e) return@drawBehind
        // Both offsets are clamped to the laid-out text length before the path is requested. For
        // example, an offset of 12 on a 10-character text becomes 10.
        val len = layout.layoutInput.text.length
        drawPath(layout.getPathForRange(s.coerceIn(0, len), e.coerceIn(0, len)), subselectionColor)
      },
    style,
    { result ->
      // A changed text notifies the registrar; relayouts of the same text keep the selection.
      params.textLayoutResult?.let { previous ->
        if (previous.layoutInput.text != result.layoutInput.text) {
          // This fires only when a previous layout exists and its text differs. The first layout
          // and relayouts of the same text, such as after a resize, leave the selection alone.
          registrar.notifySelectableChange(selectableId)
        }
      }
      // The layout is stored before the caller's callback runs, so the delegate and the drawing
      // already see the new layout.
      params.textLayoutResult = result
      onTextLayout?.invoke(result)
    },
    overflow,
    softWrap,
    maxLines,
    minLines,
  )
}

/**
 * String convenience over the [AnnotatedString] [SelectableText], identified by [selectionKey].
 */
@Composable
fun SelectableText(
  text: String,
  selectionKey: Any,
  modifier: Modifier = Modifier,
  style: TextStyle = TextStyle.Default,
  overflow: TextOverflow = TextOverflow.Clip,
  softWrap: Boolean = true,
  maxLines: Int = Int.MAX_VALUE,
  minLines: Int = 1,
  onTextLayout: ((TextLayoutResult) -> Unit)? = null,
) {
  // The string is wrapped once per distinct text, so recompositions with the same string reuse the
  // same AnnotatedString.
  val annotated = remember(text) { AnnotatedString(text) }
  SelectableText(
    annotated,
    selectionKey,
    modifier,
    style,
    overflow,
    softWrap,
    maxLines,
    minLines,
    onTextLayout
  )
}
