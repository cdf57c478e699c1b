/*
 * An immutable pair, built by callers and read by ColorDot.show, which lists the labels and hands
 * back the id.
 */
package com.melvovio.app.utils;

/** One choice of a sort dialog: its id, handed back on selection, and its label. */
public class SortOption {

    public final int id;
    public final String label;

    public SortOption(int id, String label) {
        this.id = id;
        this.label = label;
    }
}
