/*
 * Models a half-open selection over flat text offsets. The constructor keeps start no greater than
 * end, and a backward drag is kept as a flag instead of by swapping the offsets. Length,
 * emptiness, IntRange conversion and the overlap test all derive from the two offsets, and
 * toString prints the half-open interval.
 */
package io.github.telsaza.textselection.driver

/**
 * A selected range of text. The end offset is exclusive, and the start offset never exceeds the
 * end offset; a selection made backwards is marked with [isReversed] instead.
 *
 * When [isReversed] is `true`, the visual "start" handle is located after the
 * "end" handle.
 *
 * @param start the offset of the first selected character. This could be at the left or right side
 *   of the selection, visually.
 * @param endExclusive the offset just after the last selected character. This could be at the right
 *   or left side of the selection, visually. [endExclusive] should always be greater than or equal
 *   to [start].
 * @param isReversed Whether the selection may have been made right-to-left.
 */
data class SelectionRange(val start: Int, val endExclusive: Int, val isReversed: Boolean = false) {
    init {
        // Building a range with start past endExclusive throws IllegalArgumentException, so
        // callers must order the offsets first, as toRange does.
        require(start <= endExclusive) {
            "start ($start) must not exceed endExclusive ($endExclusive)"
        }
    }

    /** The length of the selected range. */
    val length: Int
        get() = endExclusive - start

    /** `true` if the range is collapsed, i.e. the selection is just a cursor with no text. */
    val isEmpty: Boolean
        get() = start == endExclusive

    /**
     * Converts this range to an [IntRange]. Since `[endExclusive]` is outside the selection, the
     * `to` value of the result is `endExclusive - 1`.
     */
    fun toIntRange(): IntRange = start until endExclusive

    /** Returns `true` if this range contains any of the characters in [other]. */
    fun overlaps(other: SelectionRange): Boolean {
        // Strict comparisons mean ranges that only touch do not overlap: for [2, 5) and [5, 8), 5
        // < 5 fails. An empty range strictly inside another does count: [3, 3) against [0, 10)
        // gives 3 < 10 and 0 < 3.
        return (start < other.endExclusive) && (other.start < endExclusive)
    }

    override fun toString(): String =
        "[$start, $endExclusive)" + (if (isReversed) " reversed" else "")
}
