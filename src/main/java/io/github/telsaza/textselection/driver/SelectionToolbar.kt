/*
 * A sealed set of toolbar modes, so a when over it can be exhaustive. The three objects carry no
 * data, while Items and Drawn each wrap a SelectionToolbarSpec. Items adds a flag for platforms
 * without a native toolbar.
 */
package io.github.telsaza.textselection.driver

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
