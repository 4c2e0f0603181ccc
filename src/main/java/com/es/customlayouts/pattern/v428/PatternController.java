/*
 * Builds the view for a block made of cells, each cell another block placed at the width, height
 * and offsets given by one setting. With no data source the cells are laid out once. With a data
 * source and paging off, rows of cells go into a vertical ListView or a HorizontalListView. With
 * paging on, pages go into a ViewPager. getViewLayout picks the container, and refreshView binds
 * the data source state, looks up the query manager and results, and then creates or notifies the
 * adapter. Both adapters move the shared results cursor to each cell's record while that cell's
 * controller builds its view, then restore it, and record the controller in
 * mPositionToBlockViewController. A footer, scroll and touch listeners and the append callbacks
 * request more results, track when fetching ends and fire swipe events.
 */
package com.es.customlayouts.pattern.v428;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.R;
import com.elrevio.controllers.blocks.BlockViewController;
import com.elrevio.datasource.DataSourceState;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.datasource.QueryResults;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.other.FontSpec;
import com.elrevio.models.other.settings.Setting;
import com.elrevio.other.listener.OnKeyValueChangeListener;
import com.elrevio.thirdparty.ai.AIManager;
import com.elrevio.util.AppImage;
import com.elrevio.util.Util;
import com.elrevio.views.AnimatedImageView;
import com.elrevio.views.ESPullToRefreshView;
import com.elrevio.views.HorizontalListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls the business logic for pattern layout.
 */
@SuppressLint("UseSparseArrays")
public class PatternController extends BlockViewController {
    protected static final String TAG = PatternController.class.getSimpleName();
    /**
     * Set true while a list is touch-scrolling or flinging, and around each adapter notification
     * that asks for blank data. It is reset to false as soon as that call or scroll ends.
     */
    protected boolean mBlankDataOnScroll;
    /**
     * Becomes 1 once a top header view is added to the vertical list, since the header takes
     * adapter position 0; otherwise it stays 0.
     */
    protected int mHeaderSubtractValue;
    /**
     * Looked up again from the block's data source path on every refreshView; it serves both
     * fetching more results and reading current results.
     */
    protected QueryMgr mQueryMgr;
    protected ViewPager mViewPager;
    protected RelativeLayout mLayout;
    protected RelativeLayout mLayoutStatic;
    /**
     * Footer row holding the loading image and message. It is created lazily by
     * initializePaginationLoader, only for vertical data-bound lists, so it stays null for
     * horizontal lists and pagers.
     */
    protected RelativeLayout mPaginationItemActivityIndicatorLayout;
    /**
     * Number of settings, which equals the number of cells per row or page, including cells that
     * ignore the data source.
     */
    protected int mItemsPerPattern;
    /**
     * Index of the first record shown; row and page record positions are offset by it.
     */
    protected int mStartRecord;
    /**
     * Same value as mItemsPerPattern at construction; destroyItem loops this many cells per page.
     */
    protected int mSettingSize;
    protected HorizontalListView mHorizontalList;
    protected ListView mListView;
    protected boolean mSwipingLeft;
    /**
     * Latest query results; its cursor is moved temporarily by the adapters while cell views are
     * built.
     */
    protected QueryResults mResults;
    /**
     * Turned on when the footer is created and off when an append fails. It is true only while the
     * footer exists, and it gates automatic fetching in fetchMoreData and onScrollListener.
     */
    protected boolean mDisplayPaginationLoading = false;
    /**
     * Becomes true the first time an adapter is set, after which refreshView only notifies that
     * adapter.
     */
    private boolean mInitializedAdapter;
    /**
     * Set when fetchMoreData or a footer tap asks for more results, and cleared by either append
     * callback, so fetchMoreData does not ask twice.
     */
    private boolean mFetchingMoreData;
    /**
     * Maps a record position to the controller of the cell built for it. Entries may hold null.
     * getSubBlockControllers and the pager lifecycle read it.
     */
    private SparseArray<BlockViewController> mPositionToBlockViewController;
    /**
     * Setting index to whether that setting ignores the data source. It is built only for
     * data-bound patterns with paging off and stays null otherwise.
     */
    private SparseArray<Boolean> mSkipMap;
    /**
     * Count of settings that ignore the data source; each list row consumes mItemsPerPattern minus
     * this many records.
     */
    private int mNumSkip;
    /**
     * Controller of the optional header block shown above the vertical list; refreshView refreshes
     * it first.
     */
    private BlockViewController mTopBlockViewController;

    /**
     * The counts and start record are read once here, so changes to the block's settings later are
     * not reflected in row or page arithmetic.
     */
    public PatternController(Block block) {
        super(block);
        mItemsPerPattern = getBlock().getSettings().size();
        mStartRecord = getBlock().getDataSourceStartRecord();
        mSettingSize = getBlock().getSettings().size();
    }

    @Override
    public PatternBlock getBlock() {
        // The block passed to the constructor must be a PatternBlock, or this cast throws
        // ClassCastException.
        return (PatternBlock) block;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public View getViewLayout(AppViewControllerActivity context) {
        // When the block follows the data source position, any cursor change reported for that
        // source scrolls this view to the new cursor item.
        if (getBlock().doesTrackDataSourcePosition()) {
            context.addDSCursorChangedListener(getBlock().getDataSource(),
                    new OnKeyValueChangeListener() {
                        public void valueChanged(int newValue, int range) {
                            scrollToCursorItem();
                        }
                    });
        }
        context.addCallbackController(this);
        View layoutView;

        // Without a data source string the cells are built once. The map is still created because
        // getSubBlockControllers looks positions up in it, even though nothing fills it on this
        // path.
        if (TextUtils.isEmpty(getBlock().getDataSourceString())) {
            mPositionToBlockViewController = new SparseArray<BlockViewController>();
            mLayoutStatic = getStaticLayout();
            layoutView = centerIfNeeded(mLayoutStatic);
        } else {
            boolean pagingEnabled = getBlock().isPagingEnabled();
            if (!pagingEnabled) {
                mPositionToBlockViewController = new SparseArray<BlockViewController>();
                mSkipMap = new SparseArray<Boolean>();
                int index = 0;
                mNumSkip = 0;
                // Builds the skip map in setting order. For example, with three settings where
                // only the second ignores the data source, the map is {0:false, 1:true, 2:false},
                // mNumSkip is 1 and each row uses two records.
                for (Setting s : getBlock().getSettings()) {
                    mSkipMap.put(index, ((PatternSetting) s)
                            .doesIgnoresDataSource());
                    if (mSkipMap.get(index)) {
                        mNumSkip++;
                    }
                    index++;
                }
                if (getBlock().isVerticalLayout()) {
                    // When the finger's total horizontal travel since the down event is greater
                    // than its vertical travel, this list does not intercept the move. A child can
                    // then take the horizontal gesture. For example, moves of (+10,+2) and then
                    // (+8,+3) give x 18 against y 5, so the list returns false.
                    mListView = new ListView(context) {
                        float xDistance, yDistance, lastX, lastY;

                        @Override
                        public boolean onInterceptTouchEvent(MotionEvent ev) {
                            switch (ev.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                xDistance = yDistance = 0f;
                                lastX = ev.getX();
                                lastY = ev.getY();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                final float curX = ev.getX();
                                final float curY = ev.getY();
                                xDistance += Math.abs(curX - lastX);
                                yDistance += Math.abs(curY - lastY);
                                lastX = curX;
                                lastY = curY;
                                if (xDistance > yDistance) {
                                    return false;
                                }
                            }
                            return super.onInterceptTouchEvent(ev);
                        }
                    };
                    try {
                        // This call is wrapped because it may be unavailable on older platforms;
                        // catching Error also covers a NoSuchMethodError.
                        mListView.setOverscrollFooter(null);
                    } catch (Exception | Error e) {
                    }
                    // setListeners dereferences mListView, so it must run after the list is
                    // created.
                    setListeners();
                    mListView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    mListView.setDividerHeight(0);

                    // An optional top block becomes a non-selectable header row whose height comes
                    // from getFirstBlockExtent. Its view is tagged with its controller like the
                    // cells are.
                    String topBlock = getBlock().getFirstBlockID();
                    if (topBlock != null) {
                        Block block = AppResource.getInstance()
                                .getBlockWithID(topBlock);
                        if (block != null) {
                            BlockViewController controller = BlockViewController
                                    .getControllerWithBlock(block);
                            if (controller != null) {
                                mTopBlockViewController = controller;
                                controller.setEventListener(mEventListener);
                                controller.setDataSourceState(mDataSourceState);
                                View topView = controller.getView(mContext);
                                topView.setLayoutParams(new AbsListView.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        getBlock().getFirstBlockExtent()));
                                topView.setTag(controller);
                                mListView.addHeaderView(topView, null, false);
                                mHeaderSubtractValue = 1;
                            }
                        }
                    }

                    setListViewHintColor(mListView);

                    // The frame gives the list a parent ViewGroup, which initializeEmptyView later
                    // adds the empty-result text to.
                    FrameLayout listFrame = new FrameLayout(context);
                    listFrame.addView(mListView);

                    // A non-empty pull-down image selects the pull-to-refresh wrapper. On that
                    // branch centerIfNeeded is not applied, so no centering or block background is
                    // set here.
                    if (!getBlock().getPullDowntoRefreshImage().equals("")) {
                        ESPullToRefreshView pullToRefreshView = new ESPullToRefreshView(
                                context, mListView, getBlock(), this);
                        layoutView = pullToRefreshView;
                        pullToRefreshView
                                .setLayoutParams(new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT));
                    } else {
                        // On devices where AIManager.isIris2Device() is true, the list gets a
                        // transparent row selector.
                        if (AIManager.isIris2Device()) {
                            mListView
                                    .setSelector(R.drawable.pattern_transparent_selector);
                        }
                        layoutView = centerIfNeeded(listFrame);
                    }
                } else {
                    mHorizontalList = new HorizontalListView(context, null);
                    if (getBlock().handlesEvent("tap")) {
                        // A tap on a horizontal row sets the results cursor to that row's position
                        // before the block's tap event is dispatched.
                        mHorizontalList
                                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(
                                            AdapterView<?> parent, View view,
                                            int position, long id) {
                                        if (mResults != null) {
                                            mResults.setCursorIndex(position);
                                        }
                                        getBlock()
                                                .handleEvent(
                                                        mContext,
                                                        "tap",
                                                        view,
                                                        getBlock()
                                                                .isDisableDoubleTap());
                                    }
                                });
                    }

                    setListeners();
                    layoutView = centerIfNeeded(mHorizontalList);
                }
            } else {
                mViewPager = new ViewPager(mContext);
                mPositionToBlockViewController = new SparseArray<BlockViewController>();
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                // Two offscreen pages are kept on each side of the current one. Up to five pages,
                // and their controllers in mPositionToBlockViewController, can be alive at once.
                mViewPager.setOffscreenPageLimit(2);
                mViewPager.setLayoutParams(lp);
                layoutView = centerIfNeeded(mViewPager);
            }
        }
        return layoutView;
    }

    @Override
    public boolean hasAllQueryResultsGetView() {
        if (!getBlock().isPagingEnabled()) {
            if (getBlock().isVerticalLayout()) {
                if (super.hasAllQueryResultsGetView()) {
                    View view = mLayoutStatic != null ? mLayoutStatic: mListView;
                    view.postDelayed(new Runnable() {
                        public void run() {
                            showBusyView(false);
                            refreshView();
                        }
                    }, 500);
                }
            } else {
                if (super.hasAllQueryResultsGetView()) {
                    View view = mLayoutStatic != null ? mLayoutStatic: mHorizontalList;
                    view.postDelayed(new Runnable() {
                            public void run() {
                            	showBusyView(false);
                                refreshView();
                            }
                        }, 500);
                }
            }
        } else {
            if (super.hasAllQueryResultsGetView()) {
                View view = mLayoutStatic != null ? mLayoutStatic: mViewPager;
                view.postDelayed(new Runnable() {
                            public void run() {
                            	showBusyView(false);
                                refreshView();
                            }
                        }, 500);
            }
        }

        return false;
    }

    /**
     * When the block is centered, the view is wrapped in a RelativeLayout centered in its parent
     * and sized to the pattern's bounding box across the scroll axis. A vertical layout gets the
     * pattern width with full height, and a horizontal one gets the pattern height with full
     * width. mLayout is overwritten by each call. The block background is applied to whichever
     * view is returned.
     */
    private View centerIfNeeded(View layout) {
        View finalLayout;
        if (getBlock().isCentered()) {
            int width = (getBlock().isVerticalLayout() ? getPatternLayoutWidth()
                    : ViewGroup.LayoutParams.MATCH_PARENT);
            int height = (getBlock().isVerticalLayout() ? ViewGroup.LayoutParams.MATCH_PARENT
                    : getPatternLayoutHeight());
            mLayout = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                    width, height);
            lParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mLayout.addView(layout, lParams);
            finalLayout = mLayout;
        } else {
            finalLayout = layout;
        }
        setLayoutBackground(mContext, finalLayout, block);
        return finalLayout;
    }

    @SuppressWarnings("deprecation")
    private RelativeLayout getStaticLayout() {
        BlockViewController controller;
        RelativeLayout layout = new RelativeLayout(mContext);
        layout.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        for (Setting setting : getBlock().getSettings()) {
            PatternSetting pls = (PatternSetting) setting;
            Block block = AppResource.getInstance().getBlockWithID(
                    pls.getBlock());
            if (block != null) {
                controller = BlockViewController.getControllerWithBlock(block);
                if (controller != null) {
                    controller.setEventListener(mEventListener);
                    controller.setDataSourceState(mDataSourceState);
                    View view = controller.getView(mContext);

                    // A null view is replaced by an empty View so the cell still occupies its
                    // place; that placeholder has no controller tag.
                    if (view != null) {
                        view.setTag(controller);
                    } else {
                        view = new View(mContext);
                    }

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            pls.getWidth(), pls.getHeight());
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.leftMargin = pls.getLeftOffset();
                    params.topMargin = pls.getTopOffset();
                    layout.addView(view, params);

                }
            }
        }

        return layout;
    }

    /**
     * For each child with a controller tag, it first tells that controller's listener the child
     * index as its position and then refreshes it. Untagged placeholders are skipped.
     */
    private void refreshStaticLayout() {
        BlockViewController controller;
        View view;
        int count = mLayoutStatic.getChildCount();
        for (int i = 0; i < count; i++) {

            view = mLayoutStatic.getChildAt(i);
            if (view != null) {
                controller = (BlockViewController) view.getTag();
                if (controller != null) {
                    BlockViewController.EventListener listener = controller.getEventListener();
                    if (listener != null) {
                        listener.setCurrentPosition(i);
                    }

                    controller.refresh();
                }
            }
        }
    }

    /**
     * Returns the horizontal extent of all cells, meaning the largest right edge minus the
     * smallest left edge. For example, cells at (left 10, width 100) and (left 120, width 50) give
     * 170 - 10 = 160. With no settings, the result is 0 - 10000 = -10000.
     */
    private int getPatternLayoutWidth() {
        int maxWidth = 0;
        int minWidth = 10000;
        for (Setting setting : getBlock().getSettings()) {
            PatternSetting tmpSettings = (PatternSetting) setting;
            int leftEdge = tmpSettings.getLeftOffset();
            int width = tmpSettings.getWidth();
            int rightEdge = leftEdge + width;
            if (maxWidth < rightEdge) {
                maxWidth = rightEdge;
            }
            if (minWidth > leftEdge) {
                minWidth = leftEdge;
            }
        }

        maxWidth -= minWidth;

        // round an odd width up to an even one
        if (maxWidth % 2 == 1)
            maxWidth++;

        return maxWidth;
    }

    /**
     * Returns the vertical extent of all cells, meaning the largest bottom edge minus the smallest
     * top edge. For example, cells at (top 0, height 81) and (top 40, height 20) give 81, which is
     * rounded to 82.
     */
    private int getPatternLayoutHeight() {
        int maxHeight = 0;
        int minHeight = 10000;
        for (Setting setting : getBlock().getSettings()) {

            PatternSetting tmpSettings = (PatternSetting) setting;
            int topEdge = tmpSettings.getTopOffset();
            int height = tmpSettings.getHeight();
            int bottomEdge = topEdge + height;
            if (maxHeight < bottomEdge) {
                maxHeight = bottomEdge;
            }
            if (minHeight > topEdge) {
                minHeight = topEdge;
            }
        }

        maxHeight -= minHeight;

        // round an odd height up to an even one
        if (maxHeight % 2 == 1)
            maxHeight++;

        return maxHeight;
    }

    /**
     * A row background color of 0 is treated as unset. With a background image or alpha fill and
     * no row color, the hint is transparent so cached scrolling frames do not paint a solid color.
     * Otherwise it uses the row color, or the fill color as a last resort.
     */
    protected void setListViewHintColor(ListView listView) {
        if ((block.getBackgroundImage() != null || block.hasAlphaFillColor())
                && block.getRowBackgroundColor() == 0) {
            listView.setCacheColorHint(Color.TRANSPARENT);
        } else if (block.getRowBackgroundColor() != 0) {
            listView.setCacheColorHint(block.getRowBackgroundColor());
        } else {
            listView.setCacheColorHint(block.getFillColor());
        }
    }

    /**
     * Refreshes with the blank-data flag set for the duration of the adapter notification.
     */
    public void blankDataOnScroll() {
        refreshView(true);
    }

    public void refreshView() {
        refreshView(false);
    }

    /**
     * The data source state is bound for the whole refresh, and every return path unbinds it when
     * it is non-null. The header controller is refreshed first. Then one of three things happens:
     * the static layout is refreshed, the list adapter is created or notified, or the pager
     * adapter is created or notified.
     */
    public void refreshView(boolean blankDataOnScroll) {
        if (mDataSourceState != null) {
            mDataSourceState.bind();
        }
        //refresh (tree) top sub-block
        if (mTopBlockViewController != null) {
            mTopBlockViewController.refresh();
        }

        if (!getBlock().isPagingEnabled()) {
            boolean isVerticalLayout = getBlock().isVerticalLayout();

            // Nothing is refreshed while the pattern is hidden with GONE. A vertical list hides
            // itself while its empty-result text shows, so the block's view is checked instead.
            if ((mLayout != null && mLayout.getVisibility() == View.GONE)
                    || (mLayoutStatic != null && mLayoutStatic.getVisibility() == View.GONE)
                    || (mView != null && mView.getVisibility() == View.GONE)) {
                if (mDataSourceState != null) {
                    mDataSourceState.unbind();
                }
                return;
            }

            // Static layouts have no adapter, so their cells are refreshed directly and the method
            // stops here.
            if (mLayoutStatic != null) {
                mBlankDataOnScroll = blankDataOnScroll;
                refreshStaticLayout();
                mBlankDataOnScroll = false;
                if (mDataSourceState != null) {
                    mDataSourceState.unbind();
                }
                return;
            }

            mQueryMgr = AppResource
                    .getQueryMgrWithDataSourcePath(getBlock().getDataSource());
            if (mQueryMgr == null) {
                if (mDataSourceState != null) {
                    mDataSourceState.unbind();
                }
                return;
            }

            // The footer is created once, and only if the query manager already reports more
            // results on this refresh. On the first refresh this happens before setAdapter, and
            // platforms before KitKat require footers to be added before that call.
            if (mPaginationItemActivityIndicatorLayout == null
                    && mQueryMgr.hasMoreResults()) {
                initializePaginationLoader();
            }

            /*
             * We may not have the results yet for this datasource. If we
             * aren't, we are probably still loading blocks...we must stop here!
             */
            QueryResults results = getQueryResultsForQueryMgr(mQueryMgr);

            if (results != null) {
                mResults = results;
                // The empty-result text is attached the first time results arrive, and only for a
                // vertical list.
                if (mListView != null && mListView.getEmptyView() == null) {
                    initializeEmptyView();
                }
            }

            // Until an adapter exists, null or empty results stop the refresh. Once it exists,
            // even empty results reach the adapter through refreshListDataset.
            if (!mInitializedAdapter) { // Were the results null for this
                                        // datasource?
                if (results == null || results.getCount() == 0) {
                    if (mDataSourceState != null) {
                        mDataSourceState.unbind();
                    }
                    return;
                }
            }

            // The horizontal list is used through the same AdapterView type as the ListView, so
            // both modes share the adapter code.
            AdapterView<ListAdapter> list = isVerticalLayout ? mListView : mHorizontalList;

            if (!mInitializedAdapter) {
                mInitializedAdapter = true;
                list.setAdapter(new PatternListAdapter());
            } else {
                // The second argument only matters for the pager, so true has no effect on lists.
                refreshListDataset(blankDataOnScroll, true);
            }

            if (mQueryMgr.hasMoreResults()) {
                final AdapterView<ListAdapter> finalList = list;
                // The check waits 100 ms so the list can lay out first. If every adapter row is on
                // screen (for example, 3 rows and 3 children), nothing can scroll to reveal the
                // end, so more results are fetched at once.
                list.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (finalList.getCount() == finalList.getChildCount()) {
                            setPaginationLoading();
                            mFetchingMoreData = true;
                            mQueryMgr.fetchMoreResults();
                        }
                    }
                }, 100);
            }
            
        } else { // (Pattern is Paging Style)
            // Paged mode takes new results only when they are non-empty, so an empty result set
            // keeps the pages from the previous results.
            mQueryMgr = AppResource
                    .getQueryMgrWithDataSourcePath(getBlock().getDataSource());
            if (mQueryMgr == null) {
                if (mDataSourceState != null) {
                    mDataSourceState.unbind();
                }
                return;
            }

            if (mQueryMgr != null) {
                QueryResults results = mQueryMgr.getCurrentQueryResults();
                if (results != null && results.getCount() > 0) {
                    mResults = results;
                }
            }

            // The first paged refresh creates the adapter and registers it as the page change
            // listener. Later refreshes call the no-argument notifyDataSetChanged, which refreshes
            // every stored cell controller.
            if (mInitializedAdapter && mViewPager.getAdapter() != null) {
                mViewPager.getAdapter().notifyDataSetChanged();
            } else {
                mInitializedAdapter = true;
                PatternPagerAdapter patternAdapter = new PatternPagerAdapter();
                mViewPager.setAdapter(patternAdapter);
                mViewPager.setOnPageChangeListener(patternAdapter);
            }
        }

        if (getBlock().doesTrackDataSourcePosition()) {
            scrollToCursorItem();
        }

        if (mDataSourceState != null) {
            mDataSourceState.unbind();
        }
    }

    /**
     * Moves the visible container to the results cursor. The list uses the cursor value as a row
     * position, the pager uses it as a page index and the horizontal list uses it as a selection.
     */
    protected void scrollToCursorItem() {
        if (mListView != null) {
            double last = mListView.getLastVisiblePosition();
            if (last > 0 && mResults != null) {
                double first = mListView.getFirstVisiblePosition();
                int cursor = mResults.getCursorIndex();
                /*
                 * Position the list so that the cursor item sits in the
                 * middle of the visible rows.
                 */
                int halfpoint = (int) Math.ceil((last - first) / 2d);
                // Example: with first visible 10, last visible 16 and cursor 30, halfpoint is
                // ceil(6 / 2) = 3 and the new first row is 30 - 3 + 1 = 28.
                int newPosition = (cursor - halfpoint) + 1;

                mListView.setSelection(newPosition);

            } else {
                if (mResults != null) {
                    // With a last visible position of 0 (nothing laid out, or a single row), the
                    // list jumps straight to the cursor.
                    mListView.setSelection(mResults.getCursorIndex());
                }
            }
        } else if (mViewPager != null) {
            if (mResults != null) {
                mViewPager.setCurrentItem(mResults.getCursorIndex());
            }
        } else if (mHorizontalList != null) {
            LogMgr.info("Horizontal list is not null...",
                    "Setting mHorizontalList to the new cursor position");
            if (mResults != null) {
                mHorizontalList.setSelection(mResults.getCursorIndex());
            }
        }
    }

	protected void initializePaginationLoader() {
		// Opaque white is used whenever the font color is 0, which is treated as unset.
		final int defaultTextColor = Color.WHITE;
		// pagination loading is only shown for vertical lists bound to a
		// data source
		if (getBlock().isVerticalLayout()
				&& !TextUtils.isEmpty(getBlock().getDataSourceString())) {
			// Inflates the footer and adds it to the list. It then applies the block's "more
			// items" image and the empty-result font to the footer, and turns automatic loading
			// on.
			mPaginationItemActivityIndicatorLayout = (RelativeLayout) LayoutInflater
					.from(mContext).inflate(R.layout.pagination_loading, null);
			mPaginationItemActivityIndicatorLayout
					.setLayoutParams(new AbsListView.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
			mListView.addFooterView(mPaginationItemActivityIndicatorLayout);

			// Use the configured "more items" image for the loading indicator,
			// if there is one.
			String moreLoader = getBlock().getMoreItemImage();
			if (moreLoader != null) {
				AnimatedImageView view = (AnimatedImageView) mPaginationItemActivityIndicatorLayout
						.findViewById(R.id.splash_loading_img);
				AppImage.setCropGravity(view, moreLoader,
						getBlock().getMoreItemImageCrop(),
						getBlock().getMoreItemImageGravity());
			}
			final FontSpec fontSpec = getBlock().getEmptyResultFontSpec();
			TextView text = (TextView) mPaginationItemActivityIndicatorLayout
					.findViewById(R.id.splash_loading_msg);
			if (fontSpec != null) {
				text.setTextSize(fontSpec.getPointSize());
				text.setTypeface(fontSpec.getTypeface(), fontSpec.getStyle());
				text.setTextColor(fontSpec.getColor() == 0 ? defaultTextColor
						: fontSpec.getColor());
			}
			mDisplayPaginationLoading = true;
			mPaginationItemActivityIndicatorLayout
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mQueryMgr != null
									&& mQueryMgr.hasMoreResults()) {
								mPaginationItemActivityIndicatorLayout
										.setVisibility(View.VISIBLE);
								setPaginationLoading();
								mFetchingMoreData = true;
								mQueryMgr.fetchMoreResults();
							} else {
								mPaginationItemActivityIndicatorLayout
										.setVisibility(View.GONE);
							}
						}
					});
		}
	}

	/**
	 * The empty-result text, shown in place of a vertical list that has no rows.
	 */
	protected void initializeEmptyView() {
		// ListView shows the empty view and hides itself when its adapter reports no rows. The
		// text must therefore be added to the list's parent, which the FrameLayout in
		// getViewLayout provides. Without a font spec the default list style is used, and a null
		// empty-result text shows as blank.
		final int defaultTextColor = Color.WHITE;
		final FontSpec fontSpec = getBlock().getEmptyResultFontSpec();
		TextView tv = new TextView(mContext);

		setLayoutBackground(mContext, tv, block);

		tv.setText(Util.blankIfNull(getBlock().getEmptyResultText()));
		if (fontSpec != null) {
			tv.setTextSize(fontSpec.getPointSize());
			tv.setTypeface(fontSpec.getTypeface(), fontSpec.getStyle());
			tv.setTextColor(fontSpec.getColor() != 0 ? fontSpec.getColor()
					: defaultTextColor);
		} else {
			tv.setTextAppearance(mContext, R.style.Theme_ListBlockDefault);
		}
		((ViewGroup) mListView.getParent()).addView(tv);
		mListView.setEmptyView(tv);
	}

    /**
     * The same scroll and touch listeners go on whichever list the layout uses; that list must
     * already exist.
     */
    protected void setListeners() {
        if (getBlock().isVerticalLayout()) {
            mListView.setOnScrollListener(onScrollListener);
            mListView.setOnTouchListener(onGentleScrollListener);
        }
        else {
            mHorizontalList.setOnScrollListener(onScrollListener);
            mHorizontalList.setOnTouchListener(onGentleScrollListener);
        }
    }

    /**
     * Runs after each row view is built. It fetches more only when no fetch is pending, automatic
     * loading is on and the last position is visible. For a ListView, counts include the header
     * and footer: 12 items (header, 10 rows, footer) with last visible 11 trigger a fetch.
     * Horizontal lists never have a footer, so automatic loading stays off for them here.
     */
    protected void fetchMoreData() {
        int count;
        if (mListView != null) {
            count = mListView.getCount();
        } else {
            count = mHorizontalList.getCount();
        }
        int lastVisiblePosition;
        if (mListView != null) {
            lastVisiblePosition = mListView.getLastVisiblePosition();
        } else {
            lastVisiblePosition = mHorizontalList.getLastVisiblePosition();
        }

        if (!mFetchingMoreData
                && mDisplayPaginationLoading
        // last item visible
                && count - 1 == lastVisiblePosition) {
            if (mQueryMgr != null && mQueryMgr.hasMoreResults()) {
                mFetchingMoreData = true;
                setPaginationLoading();
                mQueryMgr.fetchMoreResults();
            } else {
                // mDisplayPaginationLoading is true only after the footer was created, so the
                // footer is not null here.
                mPaginationItemActivityIndicatorLayout
                        .setVisibility(View.GONE);
            }

        }
    }

    /**
     * A list with a header or footer wraps the adapter in HeaderViewListAdapter, so it is
     * unwrapped to reach the PatternListAdapter. mBlankDataOnScroll is true only during the notify
     * call itself.
     */
    protected void refreshListDataset(boolean blankDataOnScroll,
            boolean refreshPagerContent) {
    	LogMgr.debug(TAG, "refreshing list data set.");
        if (!getBlock().isPagingEnabled()) { // NON-paged pattern attached
                                             // to a dataSource.
            if (getBlock().isVerticalLayout()) {//VERTICAL LIST                
                BaseAdapter baseAdapter;
                ListAdapter adapter = mListView.getAdapter();
                if (adapter instanceof HeaderViewListAdapter) {
                    baseAdapter = (BaseAdapter) ((HeaderViewListAdapter) mListView
                            .getAdapter()).getWrappedAdapter();
                } else {
                    baseAdapter = (BaseAdapter) mListView.getAdapter();
                }
                mBlankDataOnScroll = blankDataOnScroll;
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
                mBlankDataOnScroll = false;
            } else {//HORIZONTAL LIST
                BaseAdapter baseAdapter;
                ListAdapter adapter = mHorizontalList.getAdapter();
                if (adapter instanceof HeaderViewListAdapter) {
                    baseAdapter = (BaseAdapter) ((HeaderViewListAdapter) mHorizontalList
                            .getAdapter()).getWrappedAdapter();
                } else {
                    baseAdapter = (BaseAdapter) mHorizontalList.getAdapter();
                }
                mBlankDataOnScroll = blankDataOnScroll;
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
                mBlankDataOnScroll = false;
            }
        } else { // Paged pattern set up to work with a dataSource.
            // For the pager, refreshPagerContent decides whether each stored cell controller is
            // refreshed before the base notification.
            PatternPagerAdapter adapter = (PatternPagerAdapter) mViewPager
                    .getAdapter();
            if (adapter != null) {
                mBlankDataOnScroll = blankDataOnScroll;
                adapter.notifyDataSetChanged(refreshPagerContent);
                mBlankDataOnScroll = false;
            }
        }
    }

    /**
     * Refreshes the adapter after more items have been appended to the
     * dataSource.
     */
    @Override
    public void didFinishAppendWithResults(final QueryMgr queryMgr,
            final QueryResults queryResults) {
        // The pending flag is cleared on the calling thread. The new results and the adapter
        // update are applied on the UI thread, where list views may be touched. The update passes
        // false so pager cells are not refreshed. The footer then stays visible only while more
        // results remain.
        mFetchingMoreData = false;
        mContext.runOnUiThread(new Runnable() {
            public void run() {
        mResults = queryResults;
        refreshListDataset(false, false);
        if (mPaginationItemActivityIndicatorLayout != null) {
            if (queryMgr.hasMoreResults()) {
                mPaginationItemActivityIndicatorLayout
                        .setVisibility(View.VISIBLE);
            } else {
                mPaginationItemActivityIndicatorLayout
                        .setVisibility(View.GONE);

            }

        }
            }
        });
    }

    @Override
    public void didFailAppendWithError(QueryMgr queryMgr, String error) {
        // Clears the pending flag and, when a footer exists, switches it to the tap-to-retry state
        // on the UI thread.
        mFetchingMoreData = false;
        if (mPaginationItemActivityIndicatorLayout != null) {
            mContext.runOnUiThread(new Runnable() {
                public void run() {
                    setPostPaginationRetrieval();
                }
            });
        }
    }

    /**
     * Reset the loading indeterminate view to tap to refresh view.
     */
    private void setPostPaginationRetrieval() {
        if (mPaginationItemActivityIndicatorLayout != null) {
            // Turning automatic loading off stops fetchMoreData and the scroll listener from
            // fetching until the footer is tapped.
            mDisplayPaginationLoading = false;
            ((ImageView) mPaginationItemActivityIndicatorLayout
                    .findViewById(R.id.splash_loading_img))
                    .setVisibility(View.GONE);
            ((TextView) mPaginationItemActivityIndicatorLayout
                    .findViewById(R.id.splash_loading_msg))
                    .setText(R.string.paginationTapMsg);
        }
    }

    private void setPaginationLoading() {
        // Only vertical lists have the loader footer.
        if (mPaginationItemActivityIndicatorLayout == null) {
            return;
        }
        mPaginationItemActivityIndicatorLayout.setVisibility(View.VISIBLE);
        // The image is shown again because setPostPaginationRetrieval hides it. A frame animation
        // is started only when the image's drawable is an AnimationDrawable.
        ImageView img = (ImageView) mPaginationItemActivityIndicatorLayout
                .findViewById(R.id.splash_loading_img);
        img.setVisibility(View.VISIBLE);
        Drawable drawable = img.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable frameAnimation = (AnimationDrawable) drawable;
            frameAnimation.start();
        }
        ((TextView) mPaginationItemActivityIndicatorLayout
                .findViewById(R.id.splash_loading_msg))
                .setText(R.string.paginationLoading);
    }

    @Override
    public ArrayList<BlockViewController> getSubBlockControllers() {
        ArrayList<BlockViewController> controllers = new ArrayList<BlockViewController>();
        controllers.add(this);

        if(mTopBlockViewController != null) {
            ArrayList<BlockViewController> subControllers = 
                    mTopBlockViewController.getSubBlockControllers();
            if(subControllers != null) {
                controllers.addAll(subControllers);
            }
            else if(LogMgr.isLoggable(Log.INFO)) {
                LogMgr.warn(TAG, String.format("Can't find child blocks for Pattern Top Block: [%s]", 
                        mTopBlockViewController.getBlock().getBlockID()));
            }
        }

        if (mResults != null) {
            BlockViewController controller = mPositionToBlockViewController
                    .get(mResults.getCursorIndex());
            if (controller != null) {
                List<BlockViewController> list = controller
                        .getSubBlockControllers();
                if (list != null) {
                    controllers.addAll(list);
                } else {
                    controllers.add(controller);
                }
            }
        }

        return controllers;
    }

    /**
     * put replaces any controller already stored at that position. A null controller may be
     * stored, which removes nothing but hides the previous entry.
     */
    protected void setControllerPosition(int position,
            BlockViewController controller) {
        mPositionToBlockViewController.put(position, controller);
    }

    /**
     * Each row is one RelativeLayout holding one view per setting, fed by consecutive records from
     * mStartRecord onward.
     */
    protected class PatternListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            int count = 1;
            if (mResults != null && mItemsPerPattern > 0) {
                int itemsPerPattern = mItemsPerPattern - mNumSkip;
                int tmpCount = mResults.getCount() - mStartRecord;
                int totalCount = (tmpCount / itemsPerPattern)
                        + ((tmpCount % itemsPerPattern > 0) ? 1 : 0);
                count = totalCount;
            }

            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
        
        /**
         * Without a data source string the block's own listener is shared. Otherwise a new
         * listener moves the results cursor to this cell's record and tells the activity the
         * cursor changed. With null results no listener is set.
         */
        private void setEventListener(BlockViewController controller, final int position) {
            if (TextUtils.isEmpty(getBlock().getDataSourceString())) {
                controller.setEventListener(mEventListener);
            } else {
                if (mResults != null) {
                    BlockViewController.EventListener listener = new BlockViewController.EventListener() {
                        @Override
                        public void eventTriggered() {
                            mResults.setCursorIndex(position);
                            mContext.notifyDSCursorChanged(
                                    getBlock().getDataSource(),
                                    position);
                        }
                    };
                    controller.setEventListener(listener);
                    listener.setCurrentPosition(position);
                }
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            // The cursor is saved so it can be put back after each cell has built or refreshed its
            // view against its own record.
            int prevCursorPosition = -1;
            if(mResults != null) {
                prevCursorPosition = mResults.getCursorIndex();
            }

            if (convertView == null) {
                RelativeLayout layout = new RelativeLayout(mContext);
                layout.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                BlockViewController controller;

                // i counts the records consumed in this row, and skipCount counts the skipped
                // cells so far. The controller key is the record index plus skipCount. For
                // example, with 2 records per row and a middle cell skipped, row 1 binds setting 0
                // to record 2 under key 2, records setting 1 under key 3 without binding, and
                // binds setting 2 to record 3 under key 4.
                int i = mStartRecord;
                int total = 0;
                int skipCount = 0;
                int settingIndex = 0;
                for (Setting setting : getBlock().getSettings()) {
                    PatternSetting pls = (PatternSetting) setting;
                    Block block = AppResource.getInstance().getBlockWithID(
                            pls.getBlock());
                    final int cursorIndexPos = ((mItemsPerPattern - mNumSkip) * position)
                            + i;
                    int controllerPos = cursorIndexPos + skipCount;
                    total = cursorIndexPos;
                    if (mResults != null
                            && (mSkipMap == null || (mSkipMap.get(settingIndex) == null || !mSkipMap
                                    .get(settingIndex)))) {
                        // The cursor is moved before this cell's controller builds its view, so
                        // data-bound views read this record. A skipped cell builds with the cursor
                        // as it was restored after the previous cell.
                        mResults.setCursorIndex(cursorIndexPos);
                        i++;
                    } else {
                        skipCount++;
                    }
                    settingIndex++;
                    if (block != null) {
                        controller = BlockViewController
                                .getControllerWithBlock(block);
                        if (controller != null) {
                            setControllerPosition(controllerPos, controller);
                            setEventListener(controller, cursorIndexPos);
                            if (mDataSourceState != null) {
                                controller.setDataSourceState(mDataSourceState);
                            }
                            View view = controller.getView(mContext);

                            if (view != null) {
                                view.setTag(controller);
                            } else {
                                view = new View(mContext);
                            }

                            // The cursor is restored after each cell's view is built, which keeps
                            // the shared results position stable for other views.
                            if (prevCursorPosition > -1 && mResults != null) {
                                mResults.setCursorIndex(prevCursorPosition);
                            }
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    pls.getWidth(), pls.getHeight());
                            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            params.leftMargin = pls.getLeftOffset();
                            params.topMargin = pls.getTopOffset();
                            layout.addView(view, params);
                        }
                    }
                }

                if (mResults != null) {
                    // total is the last cell's record index, so cells past the last result are
                    // hidden from the end of the row. For example, 5 results, 2 settings and row 2
                    // give total 5 and hiddenCount 6 - 5 = 1, so child 1 is hidden.
                    int hiddenCount = (total + 1) - mResults.getCount();
                    while (hiddenCount > 0) {
                        View view = layout.getChildAt(mItemsPerPattern
                                - hiddenCount);
                        hiddenCount--;
                        // A cell whose block has no controller added no view.
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }

                convertView = layout;
            } else {
                // A recycled row is updated in place. Child i is treated as setting i for both its
                // record index and the skip map.
                RelativeLayout layout = (RelativeLayout) convertView;
                int count = layout.getChildCount();
                int total = 0;

                if (mResults != null) {
                    total = mResults.getCount();
                }
                int skipCount = 0;

                int cursorUpdateCount = mStartRecord;
                for (int i = 0; i < count; i++) {
                    final int cursorIndexPos = ((mItemsPerPattern - mNumSkip) * position)
                            + cursorUpdateCount;
                    final int controllerPos = cursorIndexPos + skipCount;
                    int visibility;
                    // A cell whose record index is at or past the result count is hidden. For
                    // example, 5 results hide the cell at index 5.
                    if (mResults != null && total <= cursorIndexPos) {
                        visibility = View.GONE;
                    } else {
                        visibility = View.VISIBLE;
                    }
                    if (mResults != null
                            && (mSkipMap == null || (mSkipMap.get(i) == null || !mSkipMap
                                    .get(i)))) {
                        mResults.setCursorIndex(cursorIndexPos);
                        cursorUpdateCount++;
                    } else {
                        skipCount++;
                    }

                    View view = layout.getChildAt(i);
                    if (view != null) {
                        view.setVisibility(visibility);
                        if (visibility == View.VISIBLE) {
                            BlockViewController controller = (BlockViewController) view.getTag();
                            // The position is recorded even when the child has no controller tag,
                            // so a placeholder stores null.
                            setControllerPosition(controllerPos, controller);
                            if (controller != null) {

                                BlockViewController.EventListener listener = controller
                                        .getEventListener();
                                // A cell is refreshed only when refresh optimization is disabled
                                // or it was showing a different record. A cell with no listener
                                // gets one and is always refreshed.
                                if (listener != null) {
                                    /*
                                     * Refresh when the refresh optimization
                                     * is disabled or the listener points at
                                     * a different position.
                                     */
                                    if (getBlock()
                                            .disableRefreshOptimization()
                                            || listener.getCurrentIntPosition() != cursorIndexPos) {
                                        listener.setCurrentPosition(
                                                cursorIndexPos);
                                        controller.refresh();
                                    }
                                } else {
                                    //NO LISTENER FOUND
                                    setEventListener(controller, cursorIndexPos);
                                    controller.refresh();
                                }
                            }
                        }
                    }
                    // The cursor is restored only for cells that moved it; skipped cells left it
                    // untouched.
                    if (prevCursorPosition > -1 && mResults != null
                            && (mSkipMap == null
                                    || (mSkipMap.get(i) == null || !mSkipMap
                                            .get(i)))) {
                        mResults.setCursorIndex(prevCursorPosition);
                    }
                }
            }
            // Building a row may reveal the last row, so each getView checks whether more results
            // should be fetched.
            fetchMoreData();

            return convertView;
        }
    }

    /**
     * Each page holds one view per setting for mItemsPerPattern consecutive records; the skip map
     * is not used in this mode. The adapter also acts as the pager's page change listener.
     */
    protected class PatternPagerAdapter extends PagerAdapter implements
            ViewPager.OnPageChangeListener {

        // The pager starts on page 0.
        private int mPreviousPosition = 0;

        @Override
        public int getCount() {
            // One page per mItemsPerPattern records from the start record, the last page maybe
            // part filled. For example, 5 results and 2 settings give 3 pages. The count is 0
            // until results exist.
            return mResults != null && mItemsPerPattern > 0 ? Math.max(0,
                    (mResults.getCount() - mStartRecord + mItemsPerPattern - 1) / mItemsPerPattern) : 0;
        }

        /**
         * This is the no-argument form that refreshView calls; it always refreshes the stored cell
         * controllers.
         */
        public void notifyDataSetChanged() {
            notifyDataSetChanged(true); //call overloaded
        }

        /**
         * Because getItemPosition is not overridden, PagerAdapter keeps the pages it already built
         * when notified. Live cells are refreshed directly here instead, and refreshContent
         * decides whether that happens.
         */
        public void notifyDataSetChanged(boolean refreshContent) {
            if (refreshContent && mPositionToBlockViewController != null) {
                int count = mPositionToBlockViewController.size();
                for (int i = 0; i < count; i++) {
                    BlockViewController controller = mPositionToBlockViewController
                            .valueAt(i);
                    // A cell whose block has no controller is stored as null.
                    if (controller != null) {
                        controller.refreshView();
                    }
                }
            }
            super.notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            RelativeLayout layout = new RelativeLayout(mContext);
            layout.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            @SuppressWarnings("deprecation")
            RelativeLayout.LayoutParams params;
            BlockViewController controller;

            // The start record is read from the block again here rather than taken from
            // mStartRecord.
            int recordIndex = getBlock().getDataSourceStartRecord();

            for (Setting setting : getBlock().getSettings()) {

                // Record index for each cell is page times cells per page, plus the start record,
                // plus the setting index. For example, 3 settings, start 1 and page 2 give 7, 8
                // and 9.
                final int currentPos = (mItemsPerPattern * position) + recordIndex++;

                PatternSetting pls = (PatternSetting) setting;
                Block block = AppResource.getInstance().getBlockWithID(
                        pls.getBlock());
                if (block != null) {
                    controller = BlockViewController
                            .getControllerWithBlock(block);

                    // The entry is written even when the controller is null, so destroyItem and
                    // getSubBlockControllers see the slot.
                    mPositionToBlockViewController.put(currentPos, controller);
                    if (controller != null) {
                        if (mResults != null) {
                            if (getBlock().isPagingEnabled()) {
                                DataSourceState state = new DataSourceState();
                                state.addCursorIndex(currentPos, mQueryMgr);
                                controller.setDataSourceState(state);
                            }
                            BlockViewController.EventListener listener = new BlockViewController.EventListener() {
                                @Override
                                public void eventTriggered() {
                                    mResults.setCursorIndex(currentPos);
                                    mContext.notifyDSCursorChanged(getBlock()
                                            .getDataSource(), currentPos);
                                }
                            };
                            listener.setCurrentPosition(currentPos);
                            controller.setEventListener(listener);
                        }

                        // The shared cursor is pointed at this cell's record only while its view
                        // is built, then restored.
                        int curCursor = mResults.getCursorIndex();
                        mResults.setCursorIndex(currentPos);

                        View view = controller.getView(mContext);

                        mResults.setCursorIndex(curCursor);

                        if (view != null) {
                            view.setTag(controller);
                        } else {
                            view = new View(mContext);
                        }

                        params = new RelativeLayout.LayoutParams(
                                pls.getWidth(), pls.getHeight());
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        params.leftMargin = pls.getLeftOffset();
                        params.topMargin = pls.getTopOffset();
                        layout.addView(view, params);
                    }
                }
            }

            // Each page is centered and given the block background on its own. Pages before the
            // current one are inserted first so the pager's children stay in page order.
            View centeredLayout = centerIfNeeded(layout);
            if (position < ((ViewPager) collection).getCurrentItem()) {
                ((ViewPager) collection).addView(centeredLayout, 0);
            } else {
                ((ViewPager) collection).addView(centeredLayout,
                        ((ViewPager) collection).getChildCount());
            }

            return centeredLayout;
        }

        @Override
        public void destroyItem(View container, int position, Object view) {
            for (int i = 0; i < mSettingSize; i++) {
                final int currentPos = (mItemsPerPattern * position)
                        + mStartRecord + i;
                BlockViewController controller = mPositionToBlockViewController
                        .get(currentPos);
                if (controller != null) {
                    List<BlockViewController> controllers = controller
                            .getSubBlockControllers();

                    if (controllers != null) {
                        for (BlockViewController control : controllers) {
                            control.onPause();
                            control.onDestroy();
                        }
                    }

                }
                mPositionToBlockViewController.delete(currentPos);
            }

            ((ViewPager) container).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the page key, so identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager keeps no saved adapter state across recreation.
            return null;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The page left is paused and the page shown resumed, each by its first cell.
            if (mPreviousPosition > -1) {
                List<BlockViewController> controllers;
                BlockViewController controller = mPositionToBlockViewController
                        .get((mItemsPerPattern * mPreviousPosition) + mStartRecord);
                if (controller != null) {
                    controllers = controller.getSubBlockControllers();

                    if (controllers != null) {
                        for (BlockViewController control : controllers) {
                            control.onPause();
                        }
                    }
                }
                controller = mPositionToBlockViewController
                        .get((mItemsPerPattern * position) + mStartRecord);
                if (controller != null) {
                    controllers = controller.getSubBlockControllers();

                    if (controllers != null) {
                        for (BlockViewController control : controllers) {
                            control.onResume();
                        }
                    }
                }
            }
            mPreviousPosition = position;

            mResults.setCursorIndex(position);
            mContext.notifyDSCursorChanged(getBlock().getDataSource(), position);
            
            /*
             * Fire the page change event if the block defines one.
             */
            if (getBlock().handlesEvent("pageChange")) {
                getBlock().handleEvent(
                        mContext, "pageChange",
                        mViewPager,
                        getBlock().isDisableDoubleTap());
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    }

    //*********************************************************************/
    //*****  L I S T E N E R    V A R I A B L E S   A N D    M E T H O D S */
    //*********************************************************************/
    
    private View.OnTouchListener onGentleScrollListener = new View.OnTouchListener() {
        // Sentinel meaning no start point has been recorded for the current gesture.
        private final float INITIAL_TOUCH_VALUE           = -9999.9f; // An irregular number (not likely to be reached through real use)
        // A block threshold of 0 means the 130-pixel default is used. These initializers run
        // during construction, after super(block), so later changes to the block's thresholds are
        // not seen.
        private float EHOME_LEFTRIGHT_SCROLL_THRESHOLD    = (0 == getBlock().getLeftRightThreshold()) ? 130.0f:getBlock().getLeftRightThreshold();
        private float EHOME_UPDOWN_SCROLL_THRESHOLD       = (0 == getBlock().getUpDownThreshold()) ? 130.0f:getBlock().getUpDownThreshold();

        private float fInitialXVal      = INITIAL_TOUCH_VALUE;  // An irregular number (not likely to be reached through real use)
        private float fInitialYVal      = INITIAL_TOUCH_VALUE;  // An irregular number (not likely to be reached through real use)
        private float fDeltaX           = 0;
        private float fDeltaY           = 0;
        // Each axis fires at most one swipe event per gesture; the flags are cleared on ACTION_UP.
        private boolean bGentleScrollLeftRightFired = false;
        private boolean bGentleScrollUpDownFired = false;
        
        @Override
        public boolean onTouch(View inView, MotionEvent event) {
            // Handle the gentle scroll events; the touch is never consumed.
            return onTouchHandleGentleScrollEvents(inView, event);
        }

        // ACTION_UP resets the start point and both flags, and calls performClick. ACTION_CANCEL
        // clears only the start point, so the fired flags stay set until the next ACTION_UP.
        private boolean onTouchHandleGentleScrollEvents(View inView, MotionEvent inEvent) {

            // Get the standard Android MotionEvent
            int eventAction = MotionEventCompat.getActionMasked(inEvent);

            switch(eventAction) {
                case MotionEvent.ACTION_DOWN:
                    // Not interested, since there was no move yet.
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Processed below
                    break;
                case MotionEvent.ACTION_UP:
                    // Reset the tracking and trigger a performClick() so other listeners fire
                    fInitialXVal = INITIAL_TOUCH_VALUE;
                    fInitialYVal = INITIAL_TOUCH_VALUE;
                    bGentleScrollLeftRightFired = false;
                    bGentleScrollUpDownFired    = false;
                    inView.performClick();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Reset the initial touch values, but take no other action
                    LogMgr.error("EHC", "Action was CANCEL");
                    fInitialXVal = INITIAL_TOUCH_VALUE;
                    fInitialYVal = INITIAL_TOUCH_VALUE;
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    LogMgr.error("EHC", "Movement occurred outside bounds ");
                    break;
                default:
                    // Do nothing
                    break;
            }

            /*
             * Handle action move ... once past the threshold of EHOME_LEFTRIGHT_SCROLL_THRESHOLD,
             *   then fire the appropriate custom event based on a swipe left or right.
             */
            if(eventAction == MotionEvent.ACTION_MOVE) {
                // Keep track of the first point pressed
                if(INITIAL_TOUCH_VALUE == fInitialXVal) {
                    // The start point is taken from the first move event, not from the down event,
                    // so travel before that first move is not counted.
                    fInitialXVal = inEvent.getX();
                }
                if(INITIAL_TOUCH_VALUE == fInitialYVal) {
                    fInitialYVal = inEvent.getY();
                }
                
                // Calculate how much the motion event moves
                fDeltaX = Math.abs(fInitialXVal - inEvent.getX());
                // Travel is measured from the start point, not from the previous move, so a slow
                // drag still fires once it passes the threshold.
                fDeltaY = Math.abs(fInitialYVal - inEvent.getY());
                
                // Check the movement
                if (fDeltaX > EHOME_LEFTRIGHT_SCROLL_THRESHOLD) {
                    // Only fire once
                    if (false == bGentleScrollLeftRightFired) {
                        // Example: with a threshold of 130, a start x of 300 and a current x of
                        // 150, travel is 150. The difference 300 - 150 is positive, so "swipeLeft"
                        // fires.
                        bGentleScrollLeftRightFired = true;
                        
                        // a positive difference means the finger moved left
                        if((fInitialXVal - inEvent.getX()) > 0)  {
                            // Fire appropriate logic ... for a swipe left
                            getBlock().handleEvent(mContext, "swipeLeft", inView);
                        } else {
                            // Fire appropriate logic ... for a swipe right
                            getBlock().handleEvent(mContext, "swipeRight", inView);
                        }
                    }
                }
                
                if (fDeltaY > EHOME_UPDOWN_SCROLL_THRESHOLD) {
                    // Only fire once
                    if (false == bGentleScrollUpDownFired) {
                        // Example: with a start y of 500 and a current y of 700, travel is 200.
                        // The difference 500 - 700 is negative, so "swipeDown" fires.
                        bGentleScrollUpDownFired = true;
                        
                        // a positive difference means the finger moved up
                        if((fInitialYVal - inEvent.getY()) > 0)  {
                            // Fire appropriate logic ... for a swipe up
                            getBlock().handleEvent(mContext, "swipeUp", inView);
                        } else {
                            // Fire appropriate logic ... for a swipe down
                            getBlock().handleEvent(mContext, "swipeDown", inView);
                        }
                    }
                }
            }
            
            // Always return false, since we always want other events/listeners to be fired.
            return false;
        }
    };

    /**
     * The image loader keeps loading during a touch scroll and pauses only during a fling, which
     * are the two boolean arguments. Each scroll state change also runs the automatic pagination
     * check.
     */
    private AbsListView.OnScrollListener onScrollListener = new PauseOnScrollListener(
            ImageLoader.getInstance(), false, true) {

        @Override
        public void onScrollStateChanged(AbsListView listView, int scrollState) {
            // The blank-data flag is on for touch scroll and fling, and is turned off only when
            // scrolling becomes idle.
            PatternController.this.mBlankDataOnScroll = true;

            if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                PatternController.this.mBlankDataOnScroll = false;
            }

            // autoPagination
            if (mDisplayPaginationLoading
            // last item visible
                    && listView.getCount() - 1 == listView
                            .getLastVisiblePosition()) {
                // This path requests more results without checking or setting mFetchingMoreData,
                // unlike fetchMoreData.
                if (mQueryMgr.hasMoreResults()) {
                    setPaginationLoading();
                    mQueryMgr.fetchMoreResults();
                } else {
                    // no more results -> hide the loading footer
                    mPaginationItemActivityIndicatorLayout
                            .setVisibility(View.GONE);
                }

            }
            // The superclass call lets the image loader pause or resume for the new scroll state.
            super.onScrollStateChanged(listView, scrollState);
        }

    };
}
