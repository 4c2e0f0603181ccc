package com.elrevio.other.listener;

/**
 * Told by an {@link com.elrevio.views.ESLinearLayout} after it has measured its children, with the
 * layout's own measured width and height, so it can re-measure children (e.g. percent sizes).
 */
public interface LayoutListener {
    void measure(int width, int height);
}
