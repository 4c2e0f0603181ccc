/*
 * Touch events drive a small state machine. onInterceptTouchEvent takes over a mostly downward
 * drag only while the list is at its top, onTouchEvent turns the finger's travel into a pull
 * distance and a state, and the release either calls startRefresh or slides the header away. The
 * header is hidden by a negative top margin that setPullDistance moves. While refreshing, touches
 * pass straight to the list. The adapter observer and the time-out runnable both end a refresh
 * through onRefreshComplete, which clears both and can safely run more than once.
 */
package com.elrevio.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevio.AppResource;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.managers.LogMgr;
import com.elrevio.util.AppImage;
import com.es.customlayouts.pattern.v428.PatternBlock;
import com.es.customlayouts.pattern.v428.PatternController;

/**
 * Wraps a pattern's vertical list with a pull-down-to-refresh header. When the list is scrolled to
 * its top, dragging further down pulls the header (the block's pull-down-to-refresh image and a
 * short message) into view. Released beyond the header's height, it reloads the pattern's data
 * source and keeps the header, its image turning, until the list's data changes (or a time-out);
 * released earlier, the header slides away again.
 */
public class ESPullToRefreshView extends LinearLayout {
    private static final String TAG = ESPullToRefreshView.class.getSimpleName();

    /**
     * These states are stored in mState, and setState changes the header's text and image for each
     * one.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PULLING = 1;
    public static final int STATE_RELEASE_TO_REFRESH = 2;
    public static final int STATE_REFRESHING = 3;

    private static final String DEFAULT_MSG_PULL = "Pull down to refresh";
    private static final String MSG_RELEASE = "Release to refresh";
    private static final String MSG_REFRESHING = "Loading...";

    /** Pulling moves the header half as far as the finger. */
    private static final float PULL_RESISTANCE = 2f;
    /**
     * If the list's data has not changed after 15 seconds, the time-out ends the refresh.
     */
    private static final long REFRESH_TIMEOUT_MS = 15000;
    /**
     * The header's height doubles as the threshold: a pull of at least this many pixels arms the
     * refresh.
     */
    private static final int HEADER_HEIGHT_DP = 60;

    private final ListView mListView;
    private final PatternBlock mBlock;
    private final PatternController mController;
    private final LinearLayout mHeader;
    private final ImageView mHeaderImage;
    private final TextView mHeaderText;
    private final int mHeaderHeight;
    private final int mTouchSlop;
    /** The block's pull-down-to-refresh text, else a default. */
    private final String mPullMessage;

    private int mState = STATE_IDLE;
    /**
     * The pull is measured from mDownY, where the gesture began, and not from the last move.
     */
    private float mDownY, mDownX, mLastY;
    private boolean mIsBeingDragged;
    /**
     * Pixels the header has been pulled into view: 0 keeps it hidden and mHeaderHeight shows it
     * fully.
     */
    private int mPullDistance;
    /**
     * The adapter keeps the observer so it can be removed from that same adapter, even if the list
     * is given another one meanwhile.
     */
    private ListAdapter mObservedAdapter;

    /**
     * The observer is registered only from startRefresh until onRefreshComplete, so only data
     * changes during a refresh end it.
     */
    private final DataSetObserver mRefreshObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            onRefreshComplete();
        }

        @Override
        public void onInvalidated() {
            onRefreshComplete();
        }
    };

    private final Runnable mRefreshTimeout = new Runnable() {
        public void run() {
            LogMgr.debug(TAG, "Pull to refresh timed out");
            onRefreshComplete();
        }
    };

    public ESPullToRefreshView(Context context, ListView listView, PatternBlock block,
            PatternController controller) {
        super(context);
        mListView = listView;
        mBlock = block;
        mController = controller;
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The header's height is 60 dp in pixels; at a density of 2 that is 120 px.
        mHeaderHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                HEADER_HEIGHT_DP, context.getResources().getDisplayMetrics());

        mHeader = new LinearLayout(context);
        mHeader.setOrientation(HORIZONTAL);
        mHeader.setGravity(Gravity.CENTER);

        mHeaderImage = new ImageView(context);
        mHeaderImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Bitmap image = null;
        String imagePath = block.getPullDowntoRefreshImage();
        if (!TextUtils.isEmpty(imagePath)) {
            try {
                image = AppImage.getImageWithPath(imagePath);
            } catch (Exception e) {
                LogMgr.error(TAG, "Can't load pull to refresh image " + imagePath, e);
            }
        }
        if (image != null) {
            mHeaderImage.setImageBitmap(image);
        }
        // For a 120 px header, the image is 80 px square with a 20 px right margin.
        int imageSize = mHeaderHeight * 2 / 3;
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageSize, imageSize);
        imageParams.rightMargin = mHeaderHeight / 6;
        mHeader.addView(mHeaderImage, imageParams);

        String pullText = block.getPullDowntoRefreshText();
        mPullMessage = TextUtils.isEmpty(pullText) ? DEFAULT_MSG_PULL : pullText;
        mHeaderText = new TextView(context);
        mHeaderText.setText(mPullMessage);
        mHeaderText.setGravity(Gravity.CENTER_VERTICAL);
        mHeader.addView(mHeaderText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight);
        // A top margin equal to minus the header's height puts the header entirely above this
        // view's top edge, so it is hidden until pulled.
        headerParams.topMargin = -mHeaderHeight;
        addView(mHeader, headerParams);

        // A view can have only one parent, so the list must be removed from its current parent
        // before it is added here; otherwise addView would throw.
        if (listView.getParent() instanceof ViewGroup) {
            ((ViewGroup) listView.getParent()).removeView(listView);
        }
        // A height of 0 with weight 1 gives the list all the space left below the header.
        addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // During a refresh, no events are intercepted or handled, so the list scrolls normally and
        // the header stays in place.
        if (mState == STATE_REFRESHING) {
            return false;
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mDownY = mLastY = ev.getY();
            mIsBeingDragged = false;
            break;
        case MotionEvent.ACTION_MOVE:
            float dy = ev.getY() - mDownY;
            float dx = Math.abs(ev.getX() - mDownX);
            // With a slop of 16 px, a move of dy 20 and dx 5 starts a drag, while dy 20 and dx 25
            // counts as horizontal and is left to the list.
            if (dy > mTouchSlop && dy > dx && isListAtTop()) {
                mIsBeingDragged = true;
                mLastY = ev.getY();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mIsBeingDragged = false;
            break;
        default:
            break;
        }
        // Returning true takes the rest of the gesture from the list: it gets ACTION_CANCEL, and
        // later events come to onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mState == STATE_REFRESHING) {
            return false;
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mDownY = mLastY = ev.getY();
            // The gesture is claimed only when the list is at its top, so that the following moves
            // arrive here.
            return isListAtTop();
        case MotionEvent.ACTION_MOVE:
            mLastY = ev.getY();
            // A finger travel of 300 px gives a 150 px pull, which with a 120 px header is enough
            // to release to refresh.
            float pulled = (mLastY - mDownY) / PULL_RESISTANCE;
            // Multiplying back by the resistance recovers the raw finger travel, so the slop test
            // matches the one in onInterceptTouchEvent.
            if (!mIsBeingDragged && pulled * PULL_RESISTANCE > mTouchSlop && isListAtTop()) {
                mIsBeingDragged = true;
            }
            if (mIsBeingDragged) {
                // Moving back above the starting point clamps the pull at 0 instead of a negative
                // distance.
                setPullDistance((int) Math.max(0, pulled));
                setState(mPullDistance >= mHeaderHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULLING);
                return true;
            }
            return false;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            boolean wasDragged = mIsBeingDragged;
            mIsBeingDragged = false;
            // Only a real ACTION_UP in the release state starts a refresh; a cancel or a short
            // pull slides the header away.
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && mState == STATE_RELEASE_TO_REFRESH) {
                startRefresh();
            } else {
                resetHeader();
            }
            return wasDragged;
        default:
            return mIsBeingDragged;
        }
    }

    /**
     * Shows the header in its loading state and reloads the pattern's data source. The header
     * goes away when the list's data changes, or after a time-out.
     */
    public void startRefresh() {
        setState(STATE_REFRESHING);
        // A pull distance equal to the header's height leaves the header fully shown, with a top
        // margin of 0, while loading.
        setPullDistance(mHeaderHeight);
        // The observer is registered before the data source is refreshed, so a change reported
        // during refresh() still ends the refresh.
        watchAdapter();
        // Any pending time-out is removed first, so a repeated startRefresh leaves only one
        // time-out pending.
        removeCallbacks(mRefreshTimeout);
        postDelayed(mRefreshTimeout, REFRESH_TIMEOUT_MS);

        QueryMgr queryMgr = null;
        try {
            queryMgr = AppResource.getQueryMgrWithDataSourcePath(mBlock.getDataSource());
        } catch (Exception e) {
            LogMgr.error(TAG, "Can't find the data source to refresh", e);
        }
        if (queryMgr != null) {
            LogMgr.debug(TAG, "Pull to refresh: refreshing data source " + mBlock.getDataSourceString());
            queryMgr.refresh();
        } else if (mController != null) {
            mController.refreshView();
            onRefreshComplete();
        } else {
            onRefreshComplete();
        }
    }

    /**
     * Ends a refresh: the header slides away.
     */
    public void onRefreshComplete() {
        removeCallbacks(mRefreshTimeout);
        unwatchAdapter();
        // Only a refreshing header is reset, so a late call does not disturb a pull that is in
        // progress.
        if (mState == STATE_REFRESHING) {
            resetHeader();
        }
    }

    private void resetHeader() {
        setPullDistance(0);
        setState(STATE_IDLE);
    }

    private void setState(int state) {
        // An unchanged state returns early, so move events do not restart the spin or reset the
        // text.
        if (mState == state) {
            return;
        }
        mState = state;
        switch (state) {
        case STATE_RELEASE_TO_REFRESH:
            mHeaderText.setText(MSG_RELEASE);
            mHeaderImage.clearAnimation();
            // The image is turned upside down to show that letting go will refresh.
            mHeaderImage.setRotation(180f);
            break;
        case STATE_REFRESHING:
            mHeaderText.setText(MSG_REFRESHING);
            mHeaderImage.setRotation(0f);
            // The image spins around its own centre once a second at an even speed, and the spin
            // continues until a later state clears it.
            RotateAnimation spin = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            spin.setDuration(1000);
            spin.setRepeatCount(Animation.INFINITE);
            spin.setInterpolator(new LinearInterpolator());
            mHeaderImage.startAnimation(spin);
            break;
        default:
            mHeaderText.setText(mPullMessage);
            mHeaderImage.clearAnimation();
            mHeaderImage.setRotation(0f);
            break;
        }
    }

    private void setPullDistance(int distance) {
        mPullDistance = distance;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHeader.getLayoutParams();
        // The margin is min(distance, 2h) minus h. With h = 120, a distance of 0 gives -120
        // (hidden), 60 gives -60 (half shown), 120 gives 0, and 300 is capped at 120, which leaves
        // a gap above the header.
        params.topMargin = Math.min(distance, mHeaderHeight * 2) - mHeaderHeight;
        mHeader.setLayoutParams(params);
    }

    private boolean isListAtTop() {
        if (mListView.getVisibility() != View.VISIBLE) {
            return false;
        }
        // An empty list, or one with nothing laid out yet, counts as being at its top, so it can
        // still be pulled to refresh.
        if (mListView.getCount() == 0 || mListView.getChildCount() == 0) {
            return true;
        }
        // The first item must be visible and its top must not be scrolled above the list's top
        // padding.
        return mListView.getFirstVisiblePosition() == 0
                && mListView.getChildAt(0).getTop() >= mListView.getPaddingTop();
    }

    private void watchAdapter() {
        unwatchAdapter();
        ListAdapter adapter = mListView.getAdapter();
        // When the list has header or footer views, getAdapter returns a HeaderViewListAdapter;
        // the observer is registered on the adapter it wraps instead.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter != null) {
            adapter.registerDataSetObserver(mRefreshObserver);
            mObservedAdapter = adapter;
        }
    }

    private void unwatchAdapter() {
        if (mObservedAdapter != null) {
            try {
                // unregisterDataSetObserver throws IllegalStateException when the observer is not
                // registered; that case is ignored here.
                mObservedAdapter.unregisterDataSetObserver(mRefreshObserver);
            } catch (IllegalStateException e) {
                // already unregistered
            }
            mObservedAdapter = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching removes the pending time-out and the adapter observer, so neither refers back
        // to this view after it leaves the window.
        removeCallbacks(mRefreshTimeout);
        unwatchAdapter();
        super.onDetachedFromWindow();
    }
}
