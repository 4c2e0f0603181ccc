package com.elrevio.views;

import android.content.Context;
import android.widget.LinearLayout;

import com.elrevio.other.listener.LayoutListener;

/**
 * LinearLayout that tells its {@link LayoutListener} its size on every layout pass, before the
 * children are positioned. The listener may re-measure children (e.g. to percent sizes); the
 * positions then follow the new measured sizes.
 */
public class ESLinearLayout extends LinearLayout {

    private LayoutListener mLayoutListener;

    public ESLinearLayout(Context context) {
        super(context);
    }

    public LayoutListener getLayoutListener() {
        return mLayoutListener;
    }

    public void setLayoutListener(LayoutListener layoutListener) {
        mLayoutListener = layoutListener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mLayoutListener != null) {
            mLayoutListener.measure(r - l, b - t);
        }
        super.onLayout(changed, l, t, r, b);
    }
}
