/*
 * Decides whether two axis-aligned boxes, each given by its top-left and bottom-right corners, sit
 * side by side in a row. It also offers optional console tracing that a compile-time flag switches
 * on or off.
 */
@file:JvmName("SelectionRegistrarImplKt")

package io.github.telsaza.textselection

import androidx.compose.ui.geometry.Offset
import kotlin.math.max
import kotlin.math.min

// Set to true for development or debugging to print logs
private const val DEBUG = false
private const val DEBUG_TAG = "SelectionRegistrarImpl"

/**
 * Returns true if the bounding boxes of two Texts are in a row.
 *
 * (e.g. have a large overlap in y-axis and small overlap in x-axis direction.)
 */
fun inARow(
    boxATopLeft: Offset,
    boxABottomRight: Offset,
    boxBTopLeft: Offset,
    boxBBottomRight: Offset
): Boolean {
    val aHeight = boxABottomRight.y - boxATopLeft.y
    val aWidth = boxABottomRight.x - boxATopLeft.x
    val bHeight = boxBBottomRight.y - boxBTopLeft.y
    val bWidth = boxBBottomRight.x - boxBTopLeft.x

    // Each overlap length is clamped at zero, so boxes that are apart on an axis give 0 rather
    // than a negative gap.
    val yIntersection =
        max(0f, min(boxABottomRight.y, boxBBottomRight.y) - max(boxATopLeft.y, boxBTopLeft.y))
    val xIntersection =
        max(0f, min(boxABottomRight.x, boxBBottomRight.x) - max(boxATopLeft.x, boxBTopLeft.x))
    // The y test needs only one box to be at least half covered, while the x test needs both to be
    // under half. Example: A spans y 0..10, x 0..20 and B spans y 2..12, x 15..40; the y overlap
    // of 8 is at least 5, and the x overlap of 5 is below 10 and 12.5, so the result is true.
    val inARow = (yIntersection >= 0.5f * aHeight || yIntersection >= 0.5f * bHeight) &&
            (xIntersection < 0.5f * aWidth && xIntersection < 0.5f * bWidth)
    logDebug {
        "$DEBUG_TAG: inARow=$inARow," +
                " A bottomRight=$boxABottomRight, aHeight=$aHeight, aWidth=$aWidth" +
                " B bottomRight=$boxBBottomRight, bHeight=$bHeight, bWidth=$bWidth" +
                " yIntersection=$yIntersection | xIntersection=$xIntersection"
    }
    return inARow
}

// A utility function for logging that can be easily removed in release builds.
private inline fun logDebug(text: () -> String) {
    // DEBUG is a constant false and the function is inline, so the message lambda is never run and
    // the log string is never built.
    if (DEBUG) {
        println(text())
    }
}
