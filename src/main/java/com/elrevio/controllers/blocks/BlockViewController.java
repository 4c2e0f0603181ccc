package com.elrevio.controllers.blocks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.datasource.DataSourceState;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.datasource.QueryMgrListener;
import com.elrevio.datasource.QueryResults;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.other.DataSourcePath;
import com.elrevio.util.AppImage;
import com.elrevio.util.Util;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * Makes and keeps the view of one block. The view is built once, by getViewLayout, the first time
 * getView is called, and filled (refreshView) then and on every refresh. A controller shown for a
 * row of a list gets an EventListener that knows the row (its position) and moves the data
 * source cursor there when the block raises an event; a DataSourceState pins the data cursors
 * while the block is refreshed.
 */
public class BlockViewController implements QueryMgrListener {

	private static final String TAG = BlockViewController.class.getSimpleName();

	/**
	 * Default text size (sp) used to size text boxes that give no font.
	 */
	private static final int DEFAULT_TEXT_SIZE_SP = 18;

	private static final String MODELS_PACKAGE = ".models.blocks.";
	private static final String CONTROLLERS_PACKAGE = ".controllers.blocks.";

	protected Block block;
	protected AppViewControllerActivity mContext;
	protected EventListener mEventListener;
	protected DataSourceState mDataSourceState;
	protected View mView;
	private View mBusyView;
	private boolean mIsDestroyed;
	private final ArrayList<QueryMgr> mListenedQueryMgrs = new ArrayList<QueryMgr>();

	/**
	 * Told when a block shown for a list row raises an event, before the event's scripts run, so
	 * the data cursor can be moved to that row. It also carries the row (the current position).
	 */
	public static abstract class EventListener {
		private int mCurrentPosition = -1;

		public abstract void eventTriggered();

		public void setCurrentPosition(int currentPosition) {
			mCurrentPosition = currentPosition;
		}

		/**
		 * -1 when no position has been set.
		 */
		public int getCurrentIntPosition() {
			return mCurrentPosition;
		}

		/**
		 * The position as text, null when none has been set.
		 */
		public String getCurrentPosition() {
			return mCurrentPosition < 0 ? null : String.valueOf(mCurrentPosition);
		}
	}

	/**
	 * The list scroll listener, named here so list-showing controllers (and their listener
	 * subclasses) can use its SCROLL_STATE_ constants by their short name.
	 */
	public interface OnScrollListener extends AbsListView.OnScrollListener {
	}

	public BlockViewController(Block block) {
		this.block = block;
	}

	/**
	 * The controller for the block: the class named like the block's class with "Controller" for
	 * "Block" (com.x.TextBlock -> com.x.TextController), looked up along the block's superclasses,
	 * built with its (Block) constructor. Null for a null block or when no controller exists.
	 */
	public static BlockViewController getControllerWithBlock(Block block) {
		if (block == null) {
			return null;
		}
		Class<?> blockClass = block.getClass();
		while (blockClass != null && Block.class.isAssignableFrom(blockClass) && blockClass != Block.class) {
			String name = blockClass.getName();
			if (name.endsWith("Block")) {
				String controllerName = name.substring(0, name.length() - "Block".length()) + "Controller";
				// The framework's own blocks (models.blocks) have their controllers in
				// controllers.blocks.
				String[] candidates = {controllerName, controllerName.replace(MODELS_PACKAGE, CONTROLLERS_PACKAGE)};
				for (String candidate : candidates) {
					try {
						Class<?> controllerClass = Class.forName(candidate);
						if (BlockViewController.class.isAssignableFrom(controllerClass)) {
							Constructor<?> cons = controllerClass.getConstructor(Block.class);
							return (BlockViewController) cons.newInstance(block);
						}
					} catch (ClassNotFoundException e) {
						// try the next name
					} catch (Exception e) {
						LogMgr.error(TAG, "Failed to create controller " + candidate, e);
						return null;
					}
				}
			}
			blockClass = blockClass.getSuperclass();
		}
		LogMgr.warn(TAG, String.format("No controller for block %s (%s)", block.getBlockID(), block.getClass().getSimpleName()));
		return null;
	}

	/**
	 * The controller for the block with this id, or null.
	 */
	protected BlockViewController getBlockViewController(String blockId) {
		if (TextUtils.isEmpty(blockId)) {
			return null;
		}
		BlockViewController controller = getControllerWithBlock(AppResource.getInstance().getBlockWithID(blockId));
		if (controller != null) {
			controller.setEventListener(mEventListener);
			controller.setDataSourceState(mDataSourceState);
		}
		return controller;
	}

	public Block getBlock() {
		return block;
	}

	/**
	 * The block class this controller shows.
	 */
	public Class getBlockClass() {
		return block != null ? block.getClass() : Block.class;
	}

	// ---- view

	/**
	 * The block's view, built on the first call and the same view afterwards. A new view is filled
	 * straight away unless its data is still loading (it is then filled when the data arrives).
	 */
	public View getView(AppViewControllerActivity context) {
		return getView(context, false);
	}

	public View getView(AppViewControllerActivity context, boolean usedInListContainer) {
		if (mView == null) {
			mContext = context;
			mIsDestroyed = false;
			mView = usedInListContainer ? getViewLayout(context, true) : getViewLayout(context);
			if (mView != null) {
				if (block != null && block.isHidden()) {
					mView.setVisibility(View.GONE);
				}
				if (hasAllQueryResultsGetView()) {
					refresh();
				}
			}
		}
		return mView;
	}

	/**
	 * The view as built; null before getView.
	 */
	public View getCurrentView() {
		return mView;
	}

	/**
	 * Builds the block's view; subclasses make their own. The plain controller shows nothing.
	 */
	protected View getViewLayout(AppViewControllerActivity context) {
		return null;
	}

	/**
	 * Builds the view for use inside a list cell; the plain version ignores that.
	 */
	public View getViewLayout(AppViewControllerActivity context, boolean usedInListContainer) {
		return getViewLayout(context);
	}

	/**
	 * Fills the view again, with the data cursors pinned to this controller's state.
	 */
	public void refresh() {
		if (mView == null) {
			return;
		}
		if (mDataSourceState != null) {
			mDataSourceState.bind();
		}
		try {
			refreshView();
		} catch (Exception e) {
			LogMgr.error(TAG, String.format("Refresh of block %s failed", block == null ? "" : block.getBlockID()), e);
		} finally {
			if (mDataSourceState != null) {
				mDataSourceState.unbind();
			}
		}
	}

	/**
	 * Fills the view from the block's current values; subclasses do the work.
	 */
	public void refreshView() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	/**
	 * Stops listening to data; the view is dropped.
	 */
	public void onDestroy() {
		mIsDestroyed = true;
		synchronized (mListenedQueryMgrs) {
			for (QueryMgr queryMgr : mListenedQueryMgrs) {
				queryMgr.removeListener(this);
			}
			mListenedQueryMgrs.clear();
		}
	}

	/**
	 * This controller and the controllers of the blocks inside it. The plain controller has no
	 * blocks inside, so the list holds just itself.
	 */
	public ArrayList<BlockViewController> getSubBlockControllers() {
		ArrayList<BlockViewController> controllers = new ArrayList<BlockViewController>();
		controllers.add(this);
		return controllers;
	}

	/**
	 * A picture of the block as shown, null when it is not laid out. Blocks showing an image
	 * give that image instead.
	 */
	public Bitmap getCurrentImage() {
		if (mView == null || mView.getWidth() <= 0 || mView.getHeight() <= 0) {
			return null;
		}
		try {
			Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			mView.draw(canvas);
			return bitmap;
		} catch (Exception | OutOfMemoryError e) {
			LogMgr.error(TAG, "Could not draw block image: " + e);
			return null;
		}
	}

	// ---- events and data

	public void setEventListener(EventListener eventListener) {
		mEventListener = eventListener;
	}

	public EventListener getEventListener() {
		return mEventListener;
	}

	public void setDataSourceState(DataSourceState dataSourceState) {
		mDataSourceState = dataSourceState;
	}

	/**
	 * Called by the view before the block's event runs; tells the list row listener, if any.
	 */
	public void eventTriggered() {
		if (mEventListener != null) {
			mEventListener.eventTriggered();
		}
	}

	/**
	 * The list row this controller shows, as text; null outside a list.
	 */
	public String getCurrentPositionFromEventListener() {
		return mEventListener != null ? mEventListener.getCurrentPosition() : null;
	}

	/**
	 * True when the data the block names ("dataSource") is there, so the view can be filled now.
	 * Otherwise a busy indicator is shown and the view is filled when the data arrives.
	 */
	public boolean hasAllQueryResultsGetView() {
		String dataSource = block != null ? block.getAttribute("dataSource") : null;
		if (TextUtils.isEmpty(dataSource)) {
			return true;
		}
		QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(new DataSourcePath(block.expandKey("dataSource")));
		if (queryMgr == null) {
			return true;
		}
		QueryResults results = getQueryResultsForQueryMgr(queryMgr);
		if (results == null) {
			showBusyView(true);
			return false;
		}
		return true;
	}

	/**
	 * The query manager's current results; this controller is told (didFinishQueryWithResults)
	 * when they change. Null while they are loading.
	 */
	protected QueryResults getQueryResultsForQueryMgr(QueryMgr queryMgr) {
		if (queryMgr == null) {
			return null;
		}
		synchronized (mListenedQueryMgrs) {
			if (!mListenedQueryMgrs.contains(queryMgr)) {
				mListenedQueryMgrs.add(queryMgr);
				queryMgr.addListener(this);
			}
		}
		return queryMgr.getCurrentQueryResults();
	}

	/**
	 * New results: the busy indicator goes and the view is filled again.
	 */
	@Override
	public void didFinishQueryWithResults(QueryMgr queryMgr, QueryResults queryResults) {
		if (mIsDestroyed || mView == null) {
			return;
		}
		showBusyView(false);
		refresh();
	}

	@Override
	public void didFailQueryWithError(QueryMgr queryMgr, String error) {
		LogMgr.warn(TAG, String.format("Query failed for block %s: %s", block == null ? "" : block.getBlockID(), error));
		showBusyView(false);
	}

	@Override
	public void didFinishAppendWithResults(QueryMgr queryMgr, QueryResults queryResults) {
		if (mIsDestroyed || mView == null) {
			return;
		}
		refresh();
	}

	@Override
	public void didFailAppendWithError(QueryMgr queryMgr, String error) {
		LogMgr.warn(TAG, String.format("Fetching more failed for block %s: %s", block == null ? "" : block.getBlockID(), error));
	}

	/**
	 * Shows or hides a spinner over the block's view (when the view can hold one).
	 */
	public void showBusyView(boolean show) {
		if (show) {
			if (mBusyView == null && mContext != null && (mView instanceof FrameLayout || mView instanceof RelativeLayout)) {
				ProgressBar progressBar = new ProgressBar(mContext);
				progressBar.setIndeterminate(true);
				ViewGroup group = (ViewGroup) mView;
				if (group instanceof FrameLayout) {
					group.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				} else {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					group.addView(progressBar, params);
				}
				mBusyView = progressBar;
			}
		} else if (mBusyView != null) {
			ViewGroup parent = (ViewGroup) mBusyView.getParent();
			if (parent != null) {
				parent.removeView(mBusyView);
			}
			mBusyView = null;
		}
	}

	// ---- helpers for the block views

	/**
	 * Gives the view the block's background: fill colour and/or background image, and the
	 * block's padding. True when a background was set.
	 */
	public static boolean setLayoutBackground(Context context, View view, Block block) {
		if (view == null || block == null) {
			return false;
		}
		boolean backgroundSet = false;
		int fillColor = block.getFillColor();
		Drawable imageDrawable = null;
		String imagePath = block.getBackgroundImage();
		if (imagePath != null) {
			Bitmap bitmap = AppImage.getImageWithPath(imagePath);
			if (bitmap != null) {
				imageDrawable = new BitmapDrawable(context.getResources(), bitmap);
			} else {
				LogMgr.warn(TAG, String.format("Background image not found: %s", imagePath));
			}
		}
		if (imageDrawable != null && fillColor != 0) {
			view.setBackgroundDrawable(new LayerDrawable(new Drawable[] {new ColorDrawable(fillColor), imageDrawable}));
			backgroundSet = true;
		} else if (imageDrawable != null) {
			view.setBackgroundDrawable(imageDrawable);
			backgroundSet = true;
		} else if (fillColor != 0) {
			view.setBackgroundColor(fillColor);
			backgroundSet = true;
		}
		if (block.hasPadding()) {
			view.setPadding(block.getPaddingLeft(), block.getPaddingTop(), block.getPaddingRight(), block.getPaddingBottom());
		}
		return backgroundSet;
	}

	/**
	 * Height of a one-line text box in the default font.
	 */
	public static int getDefaultTextBoxTextHeight() {
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP,
				AppResource.getInstance().getResources().getDisplayMetrics());
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		return (metrics.bottom - metrics.top) + AppResource.getInstance().getScaledDimension(16);
	}

	/**
	 * Widest a dialog button row should be: 320 scaled, but no more than 90% of the screen.
	 */
	public static int getMaxButtonWidth() {
		int width = AppResource.getInstance().getScaledDimension(320);
		int screen = AppResource.getWidth();
		if (screen > 0 && width > screen * 9 / 10) {
			width = screen * 9 / 10;
		}
		return width;
	}

	protected void showDialog(Activity context, int id, Dialog dialog) {
		Util.showDialog(context, id, dialog);
	}
}
