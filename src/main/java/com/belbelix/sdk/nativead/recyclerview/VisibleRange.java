package com.belbelix.sdk.nativead.recyclerview;

/**
 * The adapter positions shown by the RecyclerView; both ends are inclusive.
 */
final class VisibleRange {

    /**
     * Both ends are inclusive, so start 3 with end 5 covers three positions: 3, 4 and 5.
     */
    final int start;

    final int end;

    VisibleRange(final int start, final int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        return "VisibleRange (start:" + start + ", end:" + end + ")";
    }
}
