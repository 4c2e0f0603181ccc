/*
 * Scrolls adapter items by keeping a scroll target (mNextX) apart from the position the children
 * are laid out at (mCurrentX). Drags and flings only move the target and request layout; onLayout
 * then drops children that leave the screen, adds new ones at both ends, shifts all of them by the
 * difference and clamps the content to the list's edges. mLeftViewIndex, mRightViewIndex and
 * mDisplayOffset describe the current children and are changed together wherever children are
 * removed or added. While a fling runs, each layout posts a runnable that requests the next
 * layout, until the Scroller finishes.
 */
package com.elrevio.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

import com.elrevio.managers.LogMgr;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * AdapterView that lays its items out side by side and scrolls horizontally (drag and fling).
 * Only the items on screen exist as child views; items leaving the screen are kept per view type
 * and handed back to the adapter as convert views.
 * <p>
 * Each item keeps its own measured width (an exact layout width, else its content width) and is
 * as tall as the list when its layout height is MATCH_PARENT. A tap on an item that no child view
 * consumed goes to the OnItemClickListener, a long press to the OnItemLongClickListener.
 * Scrolling is reported to an {@link AbsListView.OnScrollListener} with the same states a ListView
 * uses; the AbsListView handed to it answers getCount(), getFirstVisiblePosition() and
 * getLastVisiblePosition() for this list.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    /**
     * Tag for the warning logged when the adapter returns no view.
     */
    private static final String TAG = HorizontalListView.class.getSimpleName();

    /**
     * Set only through setAdapter, which moves the data set observer from the old adapter to the
     * new one.
     */
    protected ListAdapter mAdapter;
    /** Adapter index of the item just left of the first child (-1 when item 0 is the first). */
    private int mLeftViewIndex = -1;
    /** Adapter index of the item just right of the last child (the count when the last is shown). */
    private int mRightViewIndex = 0;
    /** Left edge of the first child, 0 or less. */
    private int mDisplayOffset = 0;
    /** Pixels scrolled from the left edge of item 0 (exact while item 0 is shown, else estimated). */
    protected int mCurrentX;
    /**
     * Scroll position to reach on the next layout; onLayout shifts the children by mCurrentX minus
     * mNextX and then copies mNextX into mCurrentX.
     */
    protected int mNextX;
    /**
     * Set by setSelection and by a tap on an item; reset() puts it back to INVALID_POSITION.
     */
    private int mSelectedPosition = INVALID_POSITION;
    /**
     * Set by the data set observer and consumed by the next onLayout, which rebuilds the children
     * from the adapter at the same first item and offset.
     */
    private boolean mDataChanged = false;
    /**
     * Set in onSizeChanged and consumed by the next onLayout, so children are measured again
     * against the new height.
     */
    private boolean mSizeChanged = false;
    /**
     * True once the finger has moved past the touch slop more sideways than vertically; cleared on
     * every down, up and cancel.
     */
    private boolean mIsBeingDragged = false;
    /**
     * True only when the down event reached this view's own onTouchEvent, meaning no child
     * consumed it; taps and long presses are ignored otherwise.
     */
    private boolean mTouchedSelf = false;
    /**
     * Last state sent to the scroll listener; reportScrollState passes on changes only.
     */
    private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Values last passed to onScroll; -1 makes the first report after a reset always go out.
     */
    private int mLastFirst = -1, mLastVisibleCount = -1, mLastTotal = -1;
    /**
     * Where the current gesture began, used for the drag decision in dispatchTouchEvent.
     */
    private float mDownX, mDownY;
    private final int mTouchSlop;

    /**
     * Drives flings; while it runs, each layout takes its current x as the new scroll target.
     */
    private final Scroller mScroller;
    private final GestureDetector mGesture;
    /**
     * Recycled views, one queue per adapter view type with the list index as the type; cleared on
     * reset because a new adapter may use other types.
     */
    private final List<LinkedList<View>> mRemovedViewQueues = new ArrayList<LinkedList<View>>();
    /**
     * Measured width of each adapter position laid out so far, used by estimateOffsetOf; cleared
     * on reset.
     */
    private final SparseIntArray mItemWidths = new SparseIntArray();
    private AbsListView.OnScrollListener mOnScrollListener;
    /**
     * Created on first use by getScrollProxy and reused afterwards.
     */
    private ListView mScrollProxy;

    /**
     * onChanged keeps the current first item and offset for the rebuild at the next layout;
     * onInvalidated drops everything through reset() and starts again at item 0.
     */
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            reset();
            invalidate();
            requestLayout();
        }
    };

    /**
     * Posted from onLayout while a fling runs, so each frame lays out again with the Scroller's
     * next position; removed on detach.
     */
    private final Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, mOnGesture);
        mGesture.setOnDoubleTapListener(null);
        // Long presses are delivered to onLongPress in mOnGesture.
        mGesture.setIsLongpressEnabled(true);
        // Minimum sideways travel in pixels before a move counts as a horizontal drag.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
        setFocusable(true);
        setWillNotDraw(false);
    }

    /* ------------------------------------------------------------------ */
    /* Adapter                                                             */
    /* ------------------------------------------------------------------ */

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            // The catch covers an adapter whose observable throws IllegalStateException because
            // this observer was not registered with it.
            try {
                mAdapter.unregisterDataSetObserver(mDataObserver);
            } catch (IllegalStateException e) {
                // was not registered
            }
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // Children, recycled views and known widths belong to the old adapter, so the list starts
        // over at item 0.
        reset();
        requestLayout();
    }

    @Override
    public int getCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    @Override
    public int getFirstVisiblePosition() {
        // Child 0 is always the item right after mLeftViewIndex; for example mLeftViewIndex 4
        // makes position 5 the first visible one.
        return getChildCount() == 0 ? INVALID_POSITION : mLeftViewIndex + 1;
    }

    @Override
    public int getLastVisiblePosition() {
        // The last child is the item just before mRightViewIndex; with no children neither end has
        // a position.
        return getChildCount() == 0 ? INVALID_POSITION : mRightViewIndex - 1;
    }

    @Override
    public int getPositionForView(View view) {
        View listItem = view;
        try {
            View v;
            // Climbs from the view to the direct child of this list that contains it; a parent
            // that is not a View throws ClassCastException, which means the view is not inside
            // this list.
            while ((v = (View) listItem.getParent()) != null && v != this) {
                listItem = v;
            }
        } catch (ClassCastException e) {
            return INVALID_POSITION;
        }
        // The loop also stops at a null parent, so this rejects views that are detached or belong
        // to another hierarchy.
        if (listItem.getParent() != this) {
            return INVALID_POSITION;
        }
        int index = indexOfChild(listItem);
        return index < 0 ? INVALID_POSITION : mLeftViewIndex + 1 + index;
    }

    @Override
    public View getSelectedView() {
        if (mSelectedPosition == INVALID_POSITION) {
            return null;
        }
        // Turns the adapter position into a child index; ViewGroup.getChildAt returns null when
        // that index is out of range, as when the selected item is off screen.
        return getChildAt(mSelectedPosition - (mLeftViewIndex + 1));
    }

    @Override
    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    /**
     * Scrolls so that the item at this position is the first one on the left (as far as the end
     * of the list allows).
     */
    @Override
    public void setSelection(int position) {
        int count = getCount();
        // With no items nothing changes, not even the selection.
        if (count == 0) {
            return;
        }
        // Out-of-range positions are clamped, e.g. -3 becomes 0 and 12 with 10 items becomes 9.
        if (position < 0) {
            position = 0;
        }
        if (position >= count) {
            position = count - 1;
        }
        mSelectedPosition = position;
        mScroller.forceFinished(true);
        recycleAllChildren();
        // With no children and offset 0, the next layout fills from this item at the left padding;
        // near the end, the edge clamp in onLayout then pulls earlier items in.
        mLeftViewIndex = position - 1;
        mRightViewIndex = position;
        mDisplayOffset = 0;
        // Both are set to the same estimate, so the next layout shifts nothing while mCurrentX
        // stays an approximate scroll position until item 0 is shown again.
        mCurrentX = mNextX = estimateOffsetOf(position);
        requestLayout();
        invalidate();
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    /**
     * Stops any fling and returns to item 0 with no children, also dropping recycled views and
     * known widths; used by setAdapter and onInvalidated.
     */
    private void reset() {
        mScroller.forceFinished(true);
        recycleAllChildren();
        mRemovedViewQueues.clear();
        mItemWidths.clear();
        mLeftViewIndex = -1;
        mRightViewIndex = 0;
        mDisplayOffset = 0;
        mCurrentX = 0;
        mNextX = 0;
        mSelectedPosition = INVALID_POSITION;
        mDataChanged = false;
        // Makes the next reportScroll call the listener even if the numbers look the same.
        mLastFirst = mLastVisibleCount = mLastTotal = -1;
    }

    /* ------------------------------------------------------------------ */
    /* Measure and layout                                                  */
    /* ------------------------------------------------------------------ */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // For exact heights, or with no items, the measurement from super stands.
        if (heightMode != MeasureSpec.EXACTLY && getCount() > 0) {
            // Wrap-content height: as tall as the first item wants to be.
            View child = getChildCount() > 0 ? getChildAt(0) : null;
            int childHeight;
            if (child != null) {
                childHeight = child.getMeasuredHeight();
            } else {
                // With no children yet, item 0 is built and measured without limits, then queued
                // so the first layout can reuse it.
                View view = obtainView(0);
                view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                childHeight = view.getMeasuredHeight();
                recycleView(0, view);
            }
            int height = childHeight + getPaddingTop() + getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST) {
                // Example: a 120px item with 8px top and bottom padding wants 136, and AT_MOST 100
                // gives 100.
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Without an adapter or a width nothing is laid out, and pending data or size flags stay
        // set for a later pass.
        if (mAdapter == null || getWidth() <= 0) {
            return;
        }
        boolean sizeChanged = mSizeChanged;
        mSizeChanged = false;

        if (mDataChanged) {
            // Rebuild every item from the adapter, staying at the same scroll position.
            mDataChanged = false;
            int first = mLeftViewIndex + 1;
            int offset = mDisplayOffset;
            int count = getCount();
            recycleAllChildren();
            // If items were removed so the old first item is gone, layout restarts at the last
            // item with no offset; e.g. 3 items and first 5 give first 2, and with 0 items nothing
            // is added.
            if (first >= count) {
                first = Math.max(0, count - 1);
                offset = 0;
            }
            mLeftViewIndex = first - 1;
            mRightViewIndex = first;
            mDisplayOffset = offset;
        } else if (sizeChanged) {
            // New size: children are measured again for the new height.
            int first = mLeftViewIndex + 1;
            int offset = mDisplayOffset;
            recycleAllChildren();
            mLeftViewIndex = first - 1;
            mRightViewIndex = first;
            mDisplayOffset = offset;
        }

        // computeScrollOffset returns true while a fling is running and advances it to the current
        // time.
        if (mScroller.computeScrollOffset()) {
            mNextX = mScroller.getCurrX();
        }

        // A positive dx moves content right; e.g. mCurrentX 300 and mNextX 340 give dx -40, moving
        // every child 40px left.
        int dx = mCurrentX - mNextX;
        layoutItems(dx);
        mCurrentX = mNextX;

        // Keep the content inside the list: no gap before item 0, none after the last item.
        for (int pass = 0; pass < 2 && getChildCount() > 0; pass++) {
            int shift = 0;
            View first = getChildAt(0);
            View last = getChildAt(getChildCount() - 1);
            int contentRight = getWidth() - getPaddingRight();
            if (mRightViewIndex >= getCount() && last.getRight() < contentRight) {
                shift = contentRight - last.getRight();
                if (mLeftViewIndex < 0) {
                    // With item 0 shown, the shift may not push it past the left padding, so a
                    // list shorter than the view stays aligned left.
                    shift = Math.min(shift, getPaddingLeft() - first.getLeft());
                }
            }
            // When item 0 has been dragged past the left padding, the shift becomes negative and
            // pulls the content back left.
            if (mLeftViewIndex < 0 && first.getLeft() + shift > getPaddingLeft()) {
                shift = getPaddingLeft() - first.getLeft();
            }
            if (shift == 0) {
                break;
            }
            mScroller.forceFinished(true);
            mNextX = mCurrentX - shift;
            layoutItems(shift);
            mCurrentX = mNextX;
        }
        // When item 0 is off screen, mCurrentX stays the running sum of shifts, which after
        // setSelection is only an estimate.
        if (mLeftViewIndex < 0 && getChildCount() > 0) {
            // Item 0 is shown, so the scroll offset is known exactly.
            mCurrentX = mNextX = getPaddingLeft() - getChildAt(0).getLeft();
        }

        // While the fling runs another layout is posted; once it has ended, IDLE is reported only
        // if the fling state had been reported.
        if (!mScroller.isFinished()) {
            post(mFlingRunnable);
        } else if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            reportScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
        reportScroll();
    }

    /**
     * Removal and filling work with edges before the shift; positionItems then applies dx to all
     * children at once.
     */
    private void layoutItems(int dx) {
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);
    }

    private void fillList(final int dx) {
        int edge = getPaddingLeft();
        View child = getChildAt(getChildCount() - 1);
        if (child != null) {
            edge = child.getRight();
        } else {
            // With no children, filling starts at the stored display offset, as set by
            // setSelection, a rebuild or a reset.
            edge = getPaddingLeft() + mDisplayOffset;
        }
        fillListRight(edge, dx);

        edge = getPaddingLeft();
        child = getChildAt(0);
        if (child != null) {
            edge = child.getLeft();
        }
        // Items on the left are added only after the right side is full, starting from the first
        // child's left edge.
        fillListLeft(edge, dx);
    }

    private void fillListRight(int rightEdge, final int dx) {
        int count = getCount();
        int limit = getWidth() - getPaddingRight();
        // Adds items while the right edge after the shift is still before the content end; e.g.
        // limit 1000, edge 900 and dx -200 give 700, so another item is added.
        while (rightEdge + dx < limit && mRightViewIndex < count) {
            View child = obtainView(mRightViewIndex);
            addAndMeasureChild(child, -1);
            int width = child.getMeasuredWidth();
            // Recorded so estimateOffsetOf can use real widths later.
            mItemWidths.put(mRightViewIndex, width);
            // Placed before the shift by dx; positionItems lays every child out finally.
            child.layout(rightEdge, 0, rightEdge + width, child.getMeasuredHeight());
            rightEdge += width;
            mRightViewIndex++;
        }
    }

    private void fillListLeft(int leftEdge, final int dx) {
        int limit = getPaddingLeft();
        // Mirror of the right side: adds earlier items while the left edge after the shift is
        // still inside the left padding and items remain before the first child.
        while (leftEdge + dx > limit && mLeftViewIndex >= 0) {
            View child = obtainView(mLeftViewIndex);
            addAndMeasureChild(child, 0);
            int width = child.getMeasuredWidth();
            mItemWidths.put(mLeftViewIndex, width);
            child.layout(leftEdge - width, 0, leftEdge, child.getMeasuredHeight());
            leftEdge -= width;
            mLeftViewIndex--;
            // Each item added on the left moves the offset left by its width, so positionItems
            // still starts at the new first child.
            mDisplayOffset -= width;
        }
    }

    private void removeNonVisibleItems(final int dx) {
        View child = getChildAt(0);
        // Removes children that end at or before the left padding after the shift; one child is
        // always kept so the edges stay known.
        while (child != null && child.getRight() + dx <= getPaddingLeft() && getChildCount() > 1) {
            // The offset moves right by the removed width, so it again names the new first child's
            // left edge.
            mDisplayOffset += child.getMeasuredWidth();
            mLeftViewIndex++;
            removeViewInLayout(child);
            // Recycled under its own adapter position, which mLeftViewIndex now holds after the
            // increment.
            recycleView(mLeftViewIndex, child);
            child = getChildAt(0);
        }

        child = getChildAt(getChildCount() - 1);
        // Removes children that start at or after the content end after the shift; mRightViewIndex
        // is decremented first so it holds the removed child's position.
        while (child != null && child.getLeft() + dx >= getWidth() - getPaddingRight()
                && getChildCount() > 1) {
            mRightViewIndex--;
            removeViewInLayout(child);
            recycleView(mRightViewIndex, child);
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void positionItems(final int dx) {
        int childCount = getChildCount();
        if (childCount > 0) {
            // Applies the shift; children are then placed left to right from paddingLeft plus the
            // offset, each with its measured size and its top at the top padding.
            mDisplayOffset += dx;
            int left = getPaddingLeft() + mDisplayOffset;
            int top = getPaddingTop();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                int width = child.getMeasuredWidth();
                child.layout(left, top, left + width, top + child.getMeasuredHeight());
                left += width;
            }
            // Keep the invariant: the first child's left edge is the display offset.
            mDisplayOffset = getChildAt(0).getLeft() - getPaddingLeft();
        }
    }

    /**
     * Adds the child through addViewInLayout without requesting another layout, at viewPos (-1 for
     * the end, 0 for the front), then measures it.
     */
    private void addAndMeasureChild(final View child, int viewPos) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // Views without layout params get their content width and the full list height.
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, viewPos, params, true);

        int widthSpec;
        // Exact widths are kept; MATCH_PARENT and WRAP_CONTENT widths are both measured
        // unspecified, so such items take their content width.
        if (params.width >= 0) {
            widthSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
        } else {
            widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        // Clamped at zero so paddings larger than the view never give a negative size.
        int availableHeight = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
        int heightSpec;
        if (params.height >= 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        } else if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            heightSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY);
        } else {
            // WRAP_CONTENT heights may grow up to the list's inner height.
            heightSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST);
        }
        child.measure(widthSpec, heightSpec);
    }

    /* ------------------------------------------------------------------ */
    /* Recycling                                                           */
    /* ------------------------------------------------------------------ */

    private View obtainView(int position) {
        View convertView = null;
        // Types below zero, including -1 for out-of-range positions, get no convert view; poll
        // returns null on an empty queue, so the adapter then builds a new view.
        int type = getItemViewTypeSafe(position);
        if (type >= 0) {
            LinkedList<View> queue = getQueue(type);
            convertView = queue.poll();
        }
        // Called only with an adapter set: onLayout returns without one and onMeasure needs a
        // non-zero count.
        View view = mAdapter.getView(position, convertView, this);
        if (view == null) {
            LogMgr.warn(TAG, "Adapter returned no view for position " + position);
            // An empty placeholder keeps the child indexes matching adapter positions.
            view = new View(getContext());
        }
        return view;
    }

    private void recycleView(int position, View view) {
        // Views whose position has no valid type, e.g. after the data shrank, are dropped instead
        // of queued.
        int type = getItemViewTypeSafe(position);
        if (type >= 0) {
            getQueue(type).offer(view);
        }
    }

    private void recycleAllChildren() {
        // Child i is adapter position first plus i; after removal the indexes are reset, and
        // callers set the ones they want afterwards.
        int first = mLeftViewIndex + 1;
        for (int i = 0; i < getChildCount(); i++) {
            recycleView(first + i, getChildAt(i));
        }
        removeAllViewsInLayout();
        mLeftViewIndex = -1;
        mRightViewIndex = 0;
        mDisplayOffset = 0;
    }

    private int getItemViewTypeSafe(int position) {
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
            return -1;
        }
        return mAdapter.getItemViewType(position);
    }

    private LinkedList<View> getQueue(int type) {
        // Grows the list up to the type; e.g. type 2 on an empty list adds three queues.
        while (mRemovedViewQueues.size() <= type) {
            mRemovedViewQueues.add(new LinkedList<View>());
        }
        return mRemovedViewQueues.get(type);
    }

    /**
     * Pixels from the left edge of item 0 to the left edge of this item: measured widths where
     * known, the average measured width otherwise.
     */
    private int estimateOffsetOf(int position) {
        // Example: widths 100 at 0 and 200 at 1 give an average of 150, so position 3 is 100 + 200
        // + 150 = 450; with no known widths each item counts as the list's width, and the division
        // truncates.
        int known = 0, knownCount = 0;
        for (int i = 0; i < mItemWidths.size(); i++) {
            known += mItemWidths.valueAt(i);
            knownCount++;
        }
        int average = knownCount > 0 ? known / knownCount : getWidth();
        int offset = 0;
        for (int i = 0; i < position; i++) {
            offset += mItemWidths.get(i, average);
        }
        return offset;
    }

    /* ------------------------------------------------------------------ */
    /* Touch                                                               */
    /* ------------------------------------------------------------------ */

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // getActionMasked keeps pointer index bits from hiding the action.
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mTouchedSelf = false;
            mIsBeingDragged = false;
            mDownX = ev.getX();
            mDownY = ev.getY();
        } else if (action == MotionEvent.ACTION_MOVE && !mIsBeingDragged) {
            float xDiff = Math.abs(ev.getX() - mDownX);
            float yDiff = Math.abs(ev.getY() - mDownY);
            // Example: with a slop of 16, 20px sideways and 10px down starts a drag; 20px sideways
            // and 30px down does not.
            if (xDiff > mTouchSlop && xDiff > yDiff) {
                mIsBeingDragged = true;
                ViewParent parent = getParent();
                if (parent != null) {
                    // Ancestors stop intercepting, so a vertically scrolling parent does not take
                    // the gesture from this list.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
        }
        // The detector sees every event before the children do, including ones they consume, so
        // drags and flings work over items; on up, onFling and onSingleTapUp run here, before
        // mIsBeingDragged is cleared below.
        boolean gestureHandled = mGesture.onTouchEvent(ev);
        boolean handled = super.dispatchTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mIsBeingDragged = false;
            // A drag that ended without a fling returns to IDLE here; after a fling the Scroller
            // is still running and onLayout reports IDLE when it ends.
            if (mScroller.isFinished()
                    && mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                reportScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }
        }
        return handled || gestureHandled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once the finger moves sideways the list takes the gesture, and children get a cancel.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached only for a down no child consumed, so it marks the touch as on the list itself;
        // returning true keeps the following events coming here.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mTouchedSelf = true;
        }
        return true;
    }

    private final GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops a running fling where it is; returning true keeps the detector
            // tracking the gesture.
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Mostly vertical flings are left to other views unless a horizontal drag had already
            // started.
            if (Math.abs(velocityX) < Math.abs(velocityY) && !mIsBeingDragged) {
                return false;
            }
            // Velocity is negated because a rightward finger fling moves back toward item 0; the
            // bounds are effectively open and the edge clamp in onLayout ends the fling at either
            // end.
            mScroller.fling(mNextX, 0, (int) -velocityX, 0, Integer.MIN_VALUE / 2,
                    Integer.MAX_VALUE / 2, 0, 0);
            reportScrollState(AbsListView.OnScrollListener.SCROLL_STATE_FLING);
            requestLayout();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!mIsBeingDragged) {
                return false;
            }
            if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                reportScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }
            // distanceX is the previous x minus the current x, so moving the finger left raises
            // the scroll target.
            mNextX += (int) distanceX;
            requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Ignores taps that began on a child which consumed the down, and gestures that became
            // drags.
            if (!mTouchedSelf || mIsBeingDragged) {
                return false;
            }
            int index = childIndexAt(e.getX(), e.getY());
            if (index >= 0) {
                View child = getChildAt(index);
                // The child index plus the first visible position gives the adapter position; the
                // id is 0 without an adapter.
                int position = mLeftViewIndex + 1 + index;
                mSelectedPosition = position;
                long id = mAdapter != null ? mAdapter.getItemId(position) : 0;
                if (getOnItemClickListener() != null) {
                    performItemClick(child, position, id);
                }
                if (getOnItemSelectedListener() != null) {
                    getOnItemSelectedListener().onItemSelected(HorizontalListView.this, child, position, id);
                }
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (!mTouchedSelf || mIsBeingDragged) {
                return;
            }
            int index = childIndexAt(e.getX(), e.getY());
            // Only a press inside a child with a long-click listener set is reported.
            if (index >= 0 && getOnItemLongClickListener() != null) {
                View child = getChildAt(index);
                int position = mLeftViewIndex + 1 + index;
                long id = mAdapter != null ? mAdapter.getItemId(position) : 0;
                getOnItemLongClickListener().onItemLongClick(HorizontalListView.this, child, position, id);
            }
        }
    };

    /**
     * Hit test in this view's coordinates, the same as the event's; right and bottom edges are
     * exclusive.
     */
    private int childIndexAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop()
                    && y < child.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    /* ------------------------------------------------------------------ */
    /* Scroll reporting                                                    */
    /* ------------------------------------------------------------------ */

    private void reportScrollState(int state) {
        // Repeated states are not passed to the listener.
        if (state == mScrollState) {
            return;
        }
        mScrollState = state;
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(getScrollProxy(), state);
        }
    }

    private void reportScroll() {
        if (mOnScrollListener == null) {
            return;
        }
        // With no children the first position is reported as 0, unlike getFirstVisiblePosition,
        // which gives INVALID_POSITION.
        int first = getChildCount() == 0 ? 0 : mLeftViewIndex + 1;
        int visible = getChildCount();
        int total = getCount();
        // The listener is called only when the first position, visible count or total changed
        // since the last report.
        if (first != mLastFirst || visible != mLastVisibleCount || total != mLastTotal) {
            mLastFirst = first;
            mLastVisibleCount = visible;
            mLastTotal = total;
            mOnScrollListener.onScroll(getScrollProxy(), first, visible, total);
        }
    }

    /**
     * The AbsListView handed to the scroll listener: it reports this list's count and visible
     * range.
     */
    private ListView getScrollProxy() {
        if (mScrollProxy == null) {
            // Only getCount, getFirstVisiblePosition and getLastVisiblePosition answer for this
            // list; the proxy is not added to any layout.
            mScrollProxy = new ListView(getContext()) {
                @Override
                public int getCount() {
                    return HorizontalListView.this.getCount();
                }

                @Override
                public int getFirstVisiblePosition() {
                    return HorizontalListView.this.getFirstVisiblePosition();
                }

                @Override
                public int getLastVisiblePosition() {
                    return HorizontalListView.this.getLastVisiblePosition();
                }
            };
        }
        return mScrollProxy;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The next onLayout rebuilds the children at the same position so heights follow the new
        // size.
        mSizeChanged = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops posted layouts and any running fling once the view leaves the window.
        removeCallbacks(mFlingRunnable);
        mScroller.forceFinished(true);
        super.onDetachedFromWindow();
    }
}
