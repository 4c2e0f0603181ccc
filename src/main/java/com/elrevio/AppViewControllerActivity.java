package com.elrevio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItem;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevio.controllers.blocks.AudioPlayerController;
import com.elrevio.controllers.blocks.BlockViewController;
import com.elrevio.controllers.blocks.IMediaControlsLayerController;
import com.elrevio.managers.DictMgr;
import com.elrevio.managers.KeyValueChangeMgr;
import com.elrevio.managers.LogMgr;
import com.elrevio.managers.PowerMgr;
import com.elrevio.managers.TrackingMgr;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.other.App;
import com.elrevio.models.other.DataSourcePath;
import com.elrevio.models.other.ESView;
import com.elrevio.models.other.Nav;
import com.elrevio.models.other.Segment;
import com.elrevio.models.other.scripts.Script;
import com.elrevio.models.other.scripts.SelectPhotoAction;
import com.elrevio.models.other.scripts.SwitchViewAction;
import com.elrevio.models.other.settings.Setting;
import com.elrevio.other.listener.OnKeyValueChangeListener;
import com.elrevio.other.popups.PopupWindow;
import com.elrevio.permissions.ESPermissionsHelper;
import com.elrevio.thirdparty.ai.AIManager;
import com.elrevio.util.AnimUtils;
import com.elrevio.util.AppImage;
import com.elrevio.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Shows one view of the app (the ESView named by the intent's "view" extra, by id or name): its
 * top, middle and bottom segments, each block through its controller. Views can be added over it
 * as layers, and blocks or layers shown in a popup. The view's events, the back key (the view's
 * back block or "back" event, else the app's history), the options menu (nav items, the view's
 * custom menus, settings) and activity results are handled here.
 */
public class AppViewControllerActivity extends AppCompatActivity {

	private static final String TAG = AppViewControllerActivity.class.getSimpleName();

	/**
	 * The app's package name; set when the first view is shown.
	 */
	public static String PACKAGE_NAME = initPackageName();

	public static final String EXTRA_VIEW = "view";
	public static final String EXTRA_TRANSITION_IN_BACK = "transitionInBack";
	public static final String EXTRA_TRANSITION_OUT_BACK = "transitionOutBack";

	private static final String VIEW_BACK_EVENT = "back";
	private static final String VIEW_LOAD_EVENT = "load";
	private static final String VIEW_APPEAR_EVENT = "appear";
	private static final String VIEW_DISAPPEAR_EVENT = "disappear";
	private static final String DS_CURSOR_KEY_PREFIX = "ds:";
	private static final String TABS_SELECTED_INDEX = "_tabsSelectedIndex";

	/**
	 * The part of the screen built from one ESView (the view itself, a layer or a popup layer):
	 * its layout, the controllers of its blocks and the slot each segment block sits in.
	 */
	protected static class ScreenPart {
		final ESView view;
		View layout;
		final ArrayList<BlockViewController> controllers = new ArrayList<BlockViewController>();
		final HashMap<String, Slot> slots = new HashMap<String, Slot>();

		ScreenPart(ESView view) {
			this.view = view;
		}
	}

	/**
	 * The frame a segment block sits in; container_set_block puts another block into it.
	 */
	protected static class Slot {
		final FrameLayout frame;
		BlockViewController controller;

		Slot(FrameLayout frame, BlockViewController controller) {
			this.frame = frame;
			this.controller = controller;
		}
	}

	private AppViewWrapper appViewWrapper;
	private ESView mESView;
	private String mViewId;
	private FrameLayout mRootLayout;
	private LinearLayout mTabBar;
	private ScreenPart mBasePart;
	private final LinkedHashMap<String, ScreenPart> mLayers = new LinkedHashMap<String, ScreenPart>();
	private final ArrayList<ScreenPart> mPopupParts = new ArrayList<ScreenPart>();
	private final ArrayList<BlockViewController> mCallbackControllers = new ArrayList<BlockViewController>();
	private final HashMap<String, ArrayList<OnKeyValueChangeListener>> mKeyListeners = new HashMap<String, ArrayList<OnKeyValueChangeListener>>();
	private String mBackBlock;
	private boolean mGoToHomePage;
	private boolean mHasResumed;
	private SelectPhotoAction mResultsHandleAction;

	private static String initPackageName() {
		AppResource resource = AppResource.getInstance();
		return resource != null ? resource.getPackageName() : null;
	}

	// =====================================================================================
	// Lifecycle
	// =====================================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PACKAGE_NAME = getPackageName();
		if (appViewWrapper == null) {
			appViewWrapper = new AppViewWrapper();
		}
		appViewWrapper.onCreate();

		AppResource resource = AppResource.getInstance();
		App app = resource.getApp();
		// Without a loaded app (the process was recreated) nothing can be shown: start over from
		// the splash screen.
		if (app == null) {
			resource.clearHistory();
			startActivity(new Intent(this, SplashScreen.class));
			resource.setCurrentActivity(null);
			finish();
			return;
		}

		String requested = getRequestedViewId();
		mESView = findView(requested);
		mRootLayout = new FrameLayout(this);
		if (mESView == null) {
			LogMgr.error(TAG, String.format("View not found: %s", requested));
			TextView message = new TextView(this);
			message.setText(String.format("View not found: %s", Util.blankIfNull(requested)));
			mRootLayout.addView(message);
			setContentView(mRootLayout);
			return;
		}
		mViewId = mESView.getViewID();

		if (app.isHideStatusBar() || mESView.isHideStatusBar()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(addTabs(mRootLayout, app));
		AppResource.getInstance().setCurrentActivity(this);
		resource.startDeviceManagers(this, mESView);

		mBasePart = buildScreenPart(mESView);
		mRootLayout.addView(mBasePart.layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mBackBlock = getInitialBackBlock();
		TrackingMgr.getInstance().logView(mESView);
		mESView.handleEvent(this, VIEW_LOAD_EVENT, null);
	}

	/**
	 * With tab navigation (menuNavigation ttab/btab) the nav items show as tabs above or below the
	 * view; a tab switches like its nav menu item.
	 */
	private View addTabs(View content, App app) {
		App.MENU_NAV menuNav = app.getMenuNavigation();
		if ((menuNav != App.MENU_NAV.TAB_TOP && menuNav != App.MENU_NAV.TAB_BOTTOM) || app.getNav() == null) {
			return content;
		}
		ArrayList<Setting> settings = app.getNav().getSettings();
		mTabBar = new LinearLayout(this);
		for (int i = 0; i < settings.size(); i++) {
			final MenuItem item = new ActionMenuItem(this, 0, i, 0, i, settings.get(i).getTitle());
			TextView tab = new TextView(this);
			tab.setText(item.getTitle());
			tab.setGravity(Gravity.CENTER);
			tab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DictMgr.getInstance().setDictValue(TABS_SELECTED_INDEX, String.valueOf(item.getItemId()));
					appViewWrapper.onOptionsItemSelected(AppViewControllerActivity.this, item);
				}
			});
			mTabBar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		screen.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		screen.addView(mTabBar, menuNav == App.MENU_NAV.TAB_TOP ? 0 : 1);
		return screen;
	}

	/**
	 * Marks the tab tab_select (or a tab tap) chose, else the tab of this view.
	 */
	private void updateTabs() {
		if (mTabBar == null) {
			return;
		}
		String selected = DictMgr.getInstance().getDictValueForKey(TABS_SELECTED_INDEX);
		int index = selected != null ? Util.zeroIfNotValid(selected)
				: AppResource.getInstance().getApp().getNav().getNavOrderByViewId(mViewId);
		for (int i = 0; i < mTabBar.getChildCount(); i++) {
			mTabBar.getChildAt(i).setSelected(i == index);
			mTabBar.getChildAt(i).setBackgroundColor(i == index ? Color.LTGRAY : Color.TRANSPARENT);
		}
	}

	/**
	 * The "view" extra, which may be a CharSequence.
	 */
	private String getRequestedViewId() {
		Intent intent = getIntent();
		if (intent == null) {
			return null;
		}
		CharSequence view = intent.getCharSequenceExtra(EXTRA_VIEW);
		return view == null ? null : view.toString();
	}

	/**
	 * A view by id, else by name.
	 */
	private ESView findView(String idOrName) {
		if (TextUtils.isEmpty(idOrName)) {
			return null;
		}
		AppResource resource = AppResource.getInstance();
		ESView view = resource.getViewWithId(idOrName);
		if (view == null) {
			String id = resource.getViewIdByViewName(idOrName);
			if (id != null) {
				view = resource.getViewWithId(id);
			}
		}
		return view;
	}

	/**
	 * The view's back block, or the view's own "back" event when it handles one.
	 */
	private String getInitialBackBlock() {
		String backBlock = mESView.getBackBlock();
		if (backBlock == null && mESView.handlesEvent(VIEW_BACK_EVENT)) {
			backBlock = VIEW_BACK_EVENT;
		}
		return backBlock;
	}

	@Override
	protected void onStart() {
		super.onStart();
		appViewWrapper.onStart(this);
	}

	@Override
	protected void onResume() {
		AppResource resource = AppResource.getInstance();
		resource.onResume();
		resource.setCurrentActivity(this);
		boolean fromBack = resource.isFromBackButton();
		if (fromBack) {
			// Back from the view above undoes its history step.
			resource.decrementHistoryStackCounter();
			resource.setIsFromBackButton(false);
		}
		super.onResume();
		appViewWrapper.onResume(this);
		if (mESView == null) {
			return;
		}
		// A switch started from here has happened by now.
		appViewWrapper.setSwitchViewOccurredViewId(null);
		PowerMgr.enableScreenOffTimeout(mViewId);
		appViewWrapper.registerListeners(this);
		updateTabs();

		for (BlockViewController controller : getAllControllers()) {
			controller.onResume();
		}

		if (!mHasResumed) {
			mHasResumed = true;
			resource.runPostSwitchViewScripts(this);
		} else if (fromBack) {
			// Back from the view above: show the data as it is now.
			TrackingMgr.getInstance().logView(mESView);
			refresh();
		}
		if (mESView.handlesEvent(VIEW_APPEAR_EVENT)) {
			mESView.handleEvent(this, VIEW_APPEAR_EVENT, null);
		}

		if (resource.hasPushEvent()) {
			try {
				handleAppEvent("pushNotification");
			} catch (Exception e) {
				LogMgr.error(TAG, e);
			}
			resource.setHasPushEvent(false);
		}
	}

	@Override
	protected void onPause() {
		appViewWrapper.onPause(this);
		if (mESView != null) {
			if (mESView.handlesEvent(VIEW_DISAPPEAR_EVENT)) {
				mESView.handleEvent(this, VIEW_DISAPPEAR_EVENT, null);
			}
			for (BlockViewController controller : getAllControllers()) {
				controller.onPause();
			}
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		appViewWrapper.onStop(this);
	}

	@Override
	protected void onDestroy() {
		dismissPopup();
		for (BlockViewController controller : getAllControllers()) {
			try {
				controller.onDestroy();
			} catch (Exception e) {
				LogMgr.error(TAG, e);
			}
		}
		mLayers.clear();
		mPopupParts.clear();
		mCallbackControllers.clear();
		mKeyListeners.clear();
		if (appViewWrapper.exitApp()) {
			// Leaving the app closes the views left below this one too.
			AppResource.exitApp();
		}
		if (AppResource.getInstance().getCurrentActivity() == this) {
			AppResource.getInstance().setCurrentActivity(null);
		}
		super.onDestroy();
	}

	public boolean isPaused() {
		return appViewWrapper.isPaused();
	}

	// =====================================================================================
	// Building the screen
	// =====================================================================================

	/**
	 * Lays out a view: its top segment's blocks, then the middle segment's blocks sharing the rest
	 * of the height, then the bottom segment's blocks. Each block sits in a slot of its own.
	 */
	protected ScreenPart buildScreenPart(ESView view) {
		return buildScreenPart(view, true);
	}

	/**
	 * With fillHeight false (a popup, which sizes to its content) the middle blocks take their
	 * own height like the others.
	 */
	protected ScreenPart buildScreenPart(ESView view, boolean fillHeight) {
		ScreenPart part = new ScreenPart(view);
		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		setViewBackground(column, view);

		ArrayList<Block> top = new ArrayList<Block>();
		ArrayList<Block> middle = new ArrayList<Block>();
		ArrayList<Block> bottom = new ArrayList<Block>();
		for (Segment segment : view.getSegments()) {
			String anchor = Util.blankIfNull(segment.getAnchor());
			if (Segment.ANCHOR_TOP.equalsIgnoreCase(anchor)) {
				top.addAll(segment.getBlocks());
			} else if (Segment.ANCHOR_BOTTOM.equalsIgnoreCase(anchor)) {
				bottom.addAll(segment.getBlocks());
			} else {
				middle.addAll(segment.getBlocks());
			}
		}
		for (Block block : top) {
			addBlockToColumn(part, column, block, false);
		}
		for (Block block : middle) {
			addBlockToColumn(part, column, block, fillHeight);
		}
		if (middle.isEmpty() && fillHeight) {
			// The bottom blocks still sit at the bottom.
			column.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1f));
		}
		for (Block block : bottom) {
			addBlockToColumn(part, column, block, false);
		}
		part.layout = column;
		return part;
	}

	private void setViewBackground(View layout, ESView view) {
		int fillColor = view.getFillColor();
		String image = view.getBackgroundImage();
		Bitmap bitmap = image != null ? AppImage.getImageWithPath(image) : null;
		if (bitmap != null) {
			layout.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
		} else if (fillColor != 0) {
			layout.setBackgroundColor(fillColor);
		}
	}

	/**
	 * A middle block shares the free height (weight 1); a top or bottom block takes its own
	 * height. A block without a controller still gets its slot, so a block can be put there later.
	 */
	private void addBlockToColumn(ScreenPart part, LinearLayout column, Block block, boolean isMiddle) {
		FrameLayout frame = new FrameLayout(this);
		LinearLayout.LayoutParams params;
		int width = block.getWidth() > 0 ? block.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT;
		if (isMiddle) {
			params = new LinearLayout.LayoutParams(width, 0, 1f);
		} else {
			params = new LinearLayout.LayoutParams(width, block.getLayoutHeight());
		}
		column.addView(frame, params);

		BlockViewController controller = BlockViewController.getControllerWithBlock(block);
		Slot slot = new Slot(frame, null);
		if (block.getBlockID() != null) {
			part.slots.put(block.getBlockID(), slot);
		}
		if (controller != null) {
			View view = controller.getView(this);
			if (view != null) {
				putViewInSlot(slot, view);
				slot.controller = controller;
				part.controllers.add(controller);
				if (view.getVisibility() == View.GONE) {
					frame.setVisibility(View.GONE);
				}
			}
		}
	}

	private void putViewInSlot(Slot slot, View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		slot.frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	// =====================================================================================
	// Controllers
	// =====================================================================================

	/**
	 * Every screen part, top-most first: popups, layers (last added first), the view.
	 */
	private ArrayList<ScreenPart> getPartsTopFirst() {
		ArrayList<ScreenPart> parts = new ArrayList<ScreenPart>();
		for (int i = mPopupParts.size() - 1; i >= 0; i--) {
			parts.add(mPopupParts.get(i));
		}
		ArrayList<ScreenPart> layers = new ArrayList<ScreenPart>(mLayers.values());
		for (int i = layers.size() - 1; i >= 0; i--) {
			parts.add(layers.get(i));
		}
		if (mBasePart != null) {
			parts.add(mBasePart);
		}
		return parts;
	}

	/**
	 * Every controller on the screen, sub-block controllers included, top-most first.
	 */
	private ArrayList<BlockViewController> getAllControllers() {
		LinkedHashSet<BlockViewController> all = new LinkedHashSet<BlockViewController>();
		for (ScreenPart part : getPartsTopFirst()) {
			for (BlockViewController controller : part.controllers) {
				all.add(controller);
				ArrayList<BlockViewController> subs = controller.getSubBlockControllers();
				if (subs != null) {
					all.addAll(subs);
				}
			}
		}
		all.addAll(mCallbackControllers);
		return new ArrayList<BlockViewController>(all);
	}

	/**
	 * The controller showing the block with this id (the top-most when it is shown more than
	 * once); null when the block is not on the screen.
	 */
	public BlockViewController getControllerForBlock(String blockId) {
		if (blockId == null) {
			return null;
		}
		for (BlockViewController controller : getAllControllers()) {
			Block block = controller.getBlock();
			if (block != null && blockId.equals(block.getBlockID())) {
				return controller;
			}
		}
		return null;
	}

	/**
	 * All controllers showing the block with this id; empty when none.
	 */
	public List<BlockViewController> getControllersForBlock(String blockId) {
		ArrayList<BlockViewController> result = new ArrayList<BlockViewController>();
		if (blockId == null) {
			return result;
		}
		for (BlockViewController controller : getAllControllers()) {
			Block block = controller.getBlock();
			if (block != null && blockId.equals(block.getBlockID())) {
				result.add(controller);
			}
		}
		return result;
	}

	/**
	 * A controller that is told of this activity's pause, resume and end although it may not be
	 * found through the screen's blocks (e.g. one inside a list).
	 */
	public void addCallbackController(BlockViewController controller) {
		if (controller != null && !mCallbackControllers.contains(controller)) {
			mCallbackControllers.add(controller);
		}
	}

	// =====================================================================================
	// Refresh
	// =====================================================================================

	/**
	 * Fills every block on the screen again.
	 */
	public void refresh() {
		updateTabs();
		for (ScreenPart part : getPartsTopFirst()) {
			for (BlockViewController controller : new ArrayList<BlockViewController>(part.controllers)) {
				controller.refresh();
			}
		}
	}

	/**
	 * Fills the block(s) with this id again; with animations, the out animation plays first and
	 * the in animation after the refresh.
	 */
	public void refreshBlock(String blockId, final Animation inAnim, Animation outAnim) {
		List<BlockViewController> controllers = getControllersForBlock(blockId);
		if (controllers.isEmpty()) {
			LogMgr.warn(TAG, String.format("block_refresh: block %s is not on the screen", blockId));
		}
		for (final BlockViewController controller : controllers) {
			final View view = controller.getCurrentView();
			if (view != null && outAnim != null && view.getWindowToken() != null) {
				outAnim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						controller.refresh();
						if (inAnim != null) {
							view.startAnimation(inAnim);
						}
					}
				});
				view.startAnimation(outAnim);
			} else {
				controller.refresh();
				if (view != null && inAnim != null) {
					view.startAnimation(inAnim);
				}
			}
		}
	}

	/**
	 * Puts the block blockId into the slot of the block containerId (a segment block), replacing
	 * what the slot shows; a container that is not a segment block has its view replaced in its
	 * parent.
	 */
	public void replaceBlockInContainer(String containerId, String blockId, AnimUtils.AnimationDetails animDetails) {
		Block block = AppResource.getInstance().getBlockWithID(blockId);
		if (containerId == null || block == null) {
			LogMgr.warn(TAG, String.format("container_set_block: container %s or block %s not found", containerId, blockId));
			return;
		}
		ScreenPart owner = null;
		Slot slot = null;
		for (ScreenPart part : getPartsTopFirst()) {
			slot = part.slots.get(containerId);
			if (slot != null) {
				owner = part;
				break;
			}
		}
		if (slot == null) {
			// A container inside another block: take the place of its view.
			BlockViewController containerController = getControllerForBlock(containerId);
			View containerView = containerController != null ? containerController.getCurrentView() : null;
			if (containerView == null || !(containerView.getParent() instanceof ViewGroup)) {
				LogMgr.warn(TAG, String.format("container_set_block: container %s is not on the screen", containerId));
				return;
			}
			ViewGroup parent = (ViewGroup) containerView.getParent();
			int index = parent.indexOfChild(containerView);
			ViewGroup.LayoutParams params = containerView.getLayoutParams();
			FrameLayout frame = new FrameLayout(this);
			parent.removeViewAt(index);
			parent.addView(frame, index, params);
			putViewInSlot(new Slot(frame, null), containerView);
			slot = new Slot(frame, containerController);
			owner = mBasePart;
			for (ScreenPart part : getPartsTopFirst()) {
				if (part.controllers.contains(containerController)) {
					owner = part;
				}
			}
			owner.slots.put(containerId, slot);
		}

		BlockViewController controller = BlockViewController.getControllerWithBlock(block);
		View newView = controller != null ? controller.getView(this) : null;
		if (newView == null) {
			LogMgr.warn(TAG, String.format("container_set_block: block %s has no view", blockId));
			return;
		}
		BlockViewController oldController = slot.controller;
		View oldView = slot.frame.getChildCount() > 0 ? slot.frame.getChildAt(0) : null;
		if (oldController != null) {
			owner.controllers.remove(oldController);
			oldController.onPause();
			oldController.onDestroy();
		}
		slot.frame.setVisibility(View.VISIBLE);
		Animation outAnim = animDetails != null && animDetails.hasAnimation() ? animDetails.getOutAnimation() : null;
		Animation inAnim = animDetails != null && animDetails.hasAnimation() ? animDetails.getInAnimation() : null;
		if (oldView != null) {
			removeAfter(oldView, outAnim);
		}
		putViewInSlot(slot, newView);
		slot.controller = controller;
		owner.controllers.add(controller);
		if (inAnim != null) {
			newView.startAnimation(inAnim);
		}
	}

	// =====================================================================================
	// Layers and popups
	// =====================================================================================

	/**
	 * Builds the layout of a view for use as a layer or popup. With addAsLayer it is shown as a
	 * layer in parent (the screen when null); otherwise it is kept as popup content, so its blocks
	 * can be found until the popup goes. Null when there is no such view.
	 */
	public View getLayerLayout(ViewGroup parent, String viewId, boolean addAsLayer) {
		ESView view = findView(viewId);
		if (view == null) {
			LogMgr.warn(TAG, String.format("Layer view not found: %s", viewId));
			return null;
		}
		ScreenPart part = buildScreenPart(view, addAsLayer);
		if (addAsLayer) {
			ViewGroup container = parent != null ? parent : mRootLayout;
			container.addView(part.layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			mLayers.put(view.getViewID(), part);
		} else {
			// One popup shows at a time, so an earlier popup layer's blocks go now.
			destroyPopupParts();
			mPopupParts.add(part);
		}
		return part.layout;
	}

	/**
	 * Shows a view over the current one, with the transition's in animation.
	 */
	public void addLayer(String viewId, String transition) {
		ESView view = findView(viewId);
		if (view == null) {
			LogMgr.warn(TAG, String.format("layer_add: view not found: %s", viewId));
			return;
		}
		if (mLayers.containsKey(view.getViewID())) {
			return;
		}
		View layout = getLayerLayout(null, view.getViewID(), true);
		if (layout == null) {
			return;
		}
		Animation in = AnimUtils.getTransitionInAnimation(Util.blankIfNull(transition));
		if (in != null) {
			layout.startAnimation(in);
		}
		TrackingMgr.getInstance().logLayer(view);
		view.handleEvent(this, VIEW_LOAD_EVENT, null);
	}

	/**
	 * Takes a layer away, after the transition's out animation.
	 */
	public void removeLayer(String viewId, String transition) {
		ESView view = findView(viewId);
		String id = view != null ? view.getViewID() : viewId;
		ScreenPart part = id != null ? mLayers.remove(id) : null;
		if (part == null) {
			return;
		}
		for (BlockViewController controller : part.controllers) {
			controller.onPause();
			controller.onDestroy();
		}
		removeAfter(part.layout, AnimUtils.getTransitionOutAnimation(Util.blankIfNull(transition)));
	}

	/**
	 * Takes the view off the screen once the out animation has played on it; at once without one.
	 */
	private static void removeAfter(final View view, Animation out) {
		if (out == null || view.getWindowToken() == null) {
			removeFromParent(view);
			return;
		}
		out.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				view.post(new Runnable() {
					public void run() {
						removeFromParent(view);
					}
				});
			}
		});
		view.startAnimation(out);
	}

	private static void removeFromParent(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	/**
	 * Adds the layer when it is not shown, takes it away when it is.
	 */
	public void toggleLayer(String viewId) {
		ESView view = findView(viewId);
		String id = view != null ? view.getViewID() : viewId;
		if (id != null && mLayers.containsKey(id)) {
			removeLayer(id, "");
		} else {
			addLayer(viewId, "");
		}
	}

	public void removeAllLayers() {
		for (String id : new ArrayList<String>(mLayers.keySet())) {
			removeLayer(id, "");
		}
	}

	public void showPopup(View anchor, View contentView, boolean usesBackground) {
		appViewWrapper.showPopup(anchor, contentView, usesBackground);
	}

	/**
	 * Closes the popup; the blocks of a popup layer go with it.
	 */
	public void dismissPopup() {
		if (appViewWrapper != null) {
			appViewWrapper.dismissPopup();
		}
		destroyPopupParts();
	}

	private void destroyPopupParts() {
		for (ScreenPart part : mPopupParts) {
			for (BlockViewController controller : part.controllers) {
				controller.onPause();
				controller.onDestroy();
			}
		}
		mPopupParts.clear();
	}

	// =====================================================================================
	// Events
	// =====================================================================================

	public ESView getCurrentESView() {
		return mESView;
	}

	public String getViewId() {
		return mViewId;
	}

	public String getReportingName() {
		return mESView != null ? mESView.getReportingName() : "";
	}

	/**
	 * The reporting name of the top-most layer, else of the view.
	 */
	public String getCurrentLayerOrViewReportingName() {
		ArrayList<ScreenPart> layers = new ArrayList<ScreenPart>(mLayers.values());
		if (!layers.isEmpty()) {
			return layers.get(layers.size() - 1).view.getReportingName();
		}
		return getReportingName();
	}

	/**
	 * Whether the view, or one of its layers, handles the event.
	 */
	public boolean handlesESViewEvent(String event) {
		return getESViewHandling(event) != null;
	}

	/**
	 * Raises the event on the view, or, when the view does not handle it, on the top-most layer
	 * that does. False when no one handles it.
	 */
	public boolean handleESViewEvent(String event) {
		ESView handler = getESViewHandling(event);
		if (handler == null) {
			LogMgr.debug(TAG, String.format("View event not handled: %s", event));
			return false;
		}
		return handler.handleEvent(this, event, null);
	}

	private ESView getESViewHandling(String event) {
		if (mESView == null) {
			return null;
		}
		if (mESView.handlesEvent(event)) {
			return mESView;
		}
		ArrayList<ScreenPart> layers = new ArrayList<ScreenPart>(mLayers.values());
		for (int i = layers.size() - 1; i >= 0; i--) {
			if (layers.get(i).view.handlesEvent(event)) {
				return layers.get(i).view;
			}
		}
		return null;
	}

	public boolean handleAppEvent(String event) {
		return appViewWrapper.handleAppEvent(this, event);
	}

	// =====================================================================================
	// Keys and data changes
	// =====================================================================================

	/**
	 * Sets an app property (KeyValueChangeMgr) and tells this screen's listeners for the key.
	 */
	public void notifyKeyChanged(String key, int value) {
		notifyKeyChanged(key, String.valueOf(value));
	}

	public void notifyKeyChanged(String key, String value) {
		int previous = KeyValueChangeMgr.getKeyValue(key);
		KeyValueChangeMgr.setKeyValue(key, value);
		notifyListeners(key, KeyValueChangeMgr.getKeyValue(key), previous);
	}

	/**
	 * A listener for an app property, kept while this screen lives.
	 */
	public void addOnKeyValueChangeListener(String key, OnKeyValueChangeListener listener) {
		if (key == null || listener == null) {
			return;
		}
		ArrayList<OnKeyValueChangeListener> listeners = mKeyListeners.get(key);
		if (listeners == null) {
			listeners = new ArrayList<OnKeyValueChangeListener>();
			mKeyListeners.put(key, listeners);
		}
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Told, with the new row index, when a block on this screen moves the cursor of the data
	 * source's table (notifyDSCursorChanged).
	 */
	public void addDSCursorChangedListener(DataSourcePath path, OnKeyValueChangeListener listener) {
		if (path != null) {
			addOnKeyValueChangeListener(getDSCursorKey(path), listener);
		}
	}

	public void notifyDSCursorChanged(DataSourcePath path, int cursorIndex) {
		if (path == null) {
			return;
		}
		String key = getDSCursorKey(path);
		Integer previous = mDSCursors.get(key);
		mDSCursors.put(key, cursorIndex);
		notifyListeners(key, cursorIndex, previous == null ? -1 : previous);
	}

	private final HashMap<String, Integer> mDSCursors = new HashMap<String, Integer>();

	private static String getDSCursorKey(DataSourcePath path) {
		return DS_CURSOR_KEY_PREFIX + path.getTablePath().getDescription();
	}

	private void notifyListeners(String key, int value, int previous) {
		ArrayList<OnKeyValueChangeListener> listeners = mKeyListeners.get(key);
		if (listeners == null) {
			return;
		}
		for (OnKeyValueChangeListener listener : new ArrayList<OnKeyValueChangeListener>(listeners)) {
			try {
				listener.valueChanged(value, previous);
			} catch (Exception e) {
				LogMgr.error(TAG, e);
			}
		}
	}

	// =====================================================================================
	// Back key and history
	// =====================================================================================

	/**
	 * The block whose tap runs on the back key ("back" for the view's own back event); null hands
	 * the back key to the app's history. Cleared by a script going "Back", so the key it sends
	 * takes the normal way.
	 */
	public void setBackBlock(String blockId) {
		mBackBlock = blockId;
	}

	public boolean isGoToHomePage() {
		return mGoToHomePage;
	}

	public void setSwitchViewOccurredViewId(String viewId) {
		appViewWrapper.setSwitchViewOccurredViewId(viewId);
	}

	public String getSwitchViewOccurredViewId() {
		return appViewWrapper.getSwitchViewOccurredViewId();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (AIManager.isIris2Device() && handleIrisKey(event)) {
			return true;
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				return true;
			}
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (!event.isCanceled()) {
					onBackKey();
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private boolean handleIrisKey(KeyEvent event) {
		AudioPlayerController audio = null;
		IMediaControlsLayerController video = null;
		for (BlockViewController controller : getAllControllers()) {
			if (audio == null && controller instanceof AudioPlayerController) {
				audio = (AudioPlayerController) controller;
			}
			if (video == null && controller instanceof IMediaControlsLayerController) {
				video = (IMediaControlsLayerController) controller;
			}
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			return AIManager.handleIrisKeypadActionDown(this, event, audio, video);
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			return AIManager.handleIrisKeypadActionUp(this, event, audio, video, mViewId);
		}
		return false;
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		PowerMgr.resetDimTimeoutTimer(this);
	}

	@Override
	public void onBackPressed() {
		onBackKey();
	}

	/**
	 * The back key: closes an open popup; else the back block's tap, or the view's "back" event, when set; otherwise back in
	 * the app's history.
	 */
	protected void onBackKey() {
		// An open popup is closed first.
		if (PopupWindow.getShowingPopup(this) != null) {
			dismissPopup();
			return;
		}
		if (mBackBlock != null) {
			Block block = AppResource.getInstance().getBlockWithID(mBackBlock);
			if (block != null && !VIEW_BACK_EVENT.equals(mBackBlock)) {
				block.handleEvent(this, "tap", null);
				return;
			}
			if (handlesESViewEvent(VIEW_BACK_EVENT)) {
				handleESViewEvent(VIEW_BACK_EVENT);
				return;
			}
		}
		goBack();
	}

	/**
	 * With history, this view closes and the one below shows again. Without, the app goes to its
	 * home view (the first nav item), or, on the home view, exits (asking first when the app says
	 * so).
	 */
	protected void goBack() {
		AppResource resource = AppResource.getInstance();
		App app = resource.getApp();
		resource.setIsFromBackButton(true);
		// The view shown after Back marks its own tab.
		DictMgr.getInstance().removeDictValueForKey(TABS_SELECTED_INDEX);
		if (resource.hasHistory()) {
			if (mESView != null) {
				TrackingMgr.getInstance().logBack(mESView);
			}
			finishWithBackTransition();
			return;
		}
		mGoToHomePage = true;
		Nav nav = app != null ? app.getNav() : null;
		ArrayList<Setting> settings = nav != null ? nav.getSettings() : new ArrayList<Setting>();
		String homeViewId = getHomeViewId(settings);
		boolean onHomeView = settings.isEmpty() || (homeViewId != null && isThisView(homeViewId));
		if (onHomeView) {
			resource.setIsFromBackButton(false);
			if (app != null && app.showExit()) {
				appViewWrapper.showExitDialog(this);
			} else {
				appViewWrapper.exitApp(this);
			}
			return;
		}
		boolean navTo = settings.get(0).handleEvent(this, "switch", null);
		if (navTo) {
			if (!isFinishing()) {
				finish();
			}
		} else {
			resource.setIsFromBackButton(false);
			appViewWrapper.showExitDialog(this);
		}
	}

	private boolean isThisView(String idOrName) {
		if (mESView == null) {
			return false;
		}
		return idOrName.equals(mESView.getViewID()) || idOrName.equals(mESView.getName());
	}

	/**
	 * The view the first nav item switches to.
	 */
	private static String getHomeViewId(ArrayList<Setting> settings) {
		if (settings.isEmpty()) {
			return null;
		}
		ArrayList<Script> scripts = settings.get(0).getEventMap().get("switch");
		if (scripts != null) {
			for (Script script : scripts) {
				if (script instanceof SwitchViewAction) {
					return script.getAttribute("view");
				}
			}
		}
		return null;
	}

	private void finishWithBackTransition() {
		finish();
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra(EXTRA_TRANSITION_IN_BACK)) {
			overridePendingTransition(intent.getIntExtra(EXTRA_TRANSITION_IN_BACK, 0),
					intent.getIntExtra(EXTRA_TRANSITION_OUT_BACK, 0));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		App app = AppResource.getInstance().getApp();
		if (keyCode == KeyEvent.KEYCODE_MENU && app != null && app.ignoreMenuPress()) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0 && handleAppEvent("search")) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// =====================================================================================
	// Menu, dialogs, results, permissions
	// =====================================================================================

	/**
	 * The view's settings, shown as its own menu items.
	 */
	public List<Setting> getViewCustomMenus() {
		return mESView != null ? mESView.getSettings() : null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		App app = AppResource.getInstance().getApp();
		if (app == null || mESView == null) {
			return false;
		}
		App.MENU_NAV menuNav = app.getMenuNavigation();
		boolean navItems = menuNav == App.MENU_NAV.SHOW_MENU_ALWAYS
				|| (menuNav == App.MENU_NAV.HONOR_VIEW_MENU_SETTING && mESView.showsMenu());
		boolean hasItems = Util.setMenuItems(menu, getResources(), 9999, getViewCustomMenus(), navItems);
		super.onCreateOptionsMenu(menu);
		return hasItems;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return appViewWrapper.onOptionsItemSelected(this, item);
	}

	public void showDialog(int id, Dialog dialog) {
		appViewWrapper.showDialog(this, id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = appViewWrapper.onCreateDialog(id);
		return dialog != null ? dialog : super.onCreateDialog(id);
	}

	/**
	 * The action that receives the result of the activity it started (a picked or taken photo).
	 */
	public void setResultsHandleAction(SelectPhotoAction action) {
		mResultsHandleAction = action;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SelectPhotoAction action = mResultsHandleAction;
		if (action != null && (requestCode == Script.SELECT_PHOTO_REQUEST_CODE
				|| requestCode == Script.CAPTURE_PICTURE_REQUEST_CODE)) {
			mResultsHandleAction = null;
			if (resultCode == Activity.RESULT_OK) {
				// The action tells camera and gallery results apart by the request code.
				action.saveImage(data, requestCode);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		ESPermissionsHelper.onRequestPermissionsResultHelper(requestCode, permissions, grantResults);
	}
}
