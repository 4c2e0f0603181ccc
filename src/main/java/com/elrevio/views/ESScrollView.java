package com.elrevio.views;

import android.content.Context;
import android.widget.ScrollView;

/**
 * Vertical scroll view for stack blocks. Horizontal swipes are left to the views inside and
 * around it: a touch is only intercepted once it moves more vertically than horizontally.
 */
public class ESScrollView extends ScrollView {

    private float mXDistance, mYDistance, mLastX, mLastY;

    public ESScrollView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(android.view.MotionEvent ev) {
        switch (ev.getAction()) {
        case android.view.MotionEvent.ACTION_DOWN:
            mXDistance = mYDistance = 0f;
            mLastX = ev.getX();
            mLastY = ev.getY();
            break;
        case android.view.MotionEvent.ACTION_MOVE:
            final float curX = ev.getX();
            final float curY = ev.getY();
            mXDistance += Math.abs(curX - mLastX);
            mYDistance += Math.abs(curY - mLastY);
            mLastX = curX;
            mLastY = curY;
            if (mXDistance > mYDistance) {
                return false;
            }
            break;
        default:
            break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
