/*
 * Builds a horizontal row holding the views of two child controllers, the master block's at a
 * fixed width and the detail block's filling the rest, with the master placed left or right as the
 * block says. toggleMaster shows or hides the master pane and can slide it in from or out towards
 * its own edge. Refresh, pause, resume and destroy calls, and the gathering of sub-block
 * controllers, are passed on to both children. getViewLayout must run before toggleMaster or
 * refreshView, since it sets the child controllers and the master view they use.
 */
package com.elrevio.controllers.blocks;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.elrevio.AppViewControllerActivity;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.blocks.MasterDetailBlock;

import java.util.ArrayList;

/**
 * Shows a MasterDetailBlock: the master block's view (fixed width) beside the detail block's view
 * (the rest). toggleMaster() shows or hides the master pane.
 */
public class MasterDetailController extends BlockViewController {

	private static final long ANIMATION_MS = 300;

	private LinearLayout mLayout;
	private View mMasterView;
	private BlockViewController mMasterController;
	private BlockViewController mDetailController;
	private boolean mIsInitialized;

	public MasterDetailController(Block block) {
		super(block);
	}

	@Override
	public MasterDetailBlock getBlock() {
		return (MasterDetailBlock) super.getBlock();
	}

	@Override
	protected View getViewLayout(AppViewControllerActivity context) {
		MasterDetailBlock block = getBlock();
		mLayout = new LinearLayout(context);
		mLayout.setOrientation(LinearLayout.HORIZONTAL);
		setLayoutBackground(context, mLayout, block);

		mMasterController = getBlockViewController(block.getMasterBlock());
		mDetailController = getBlockViewController(block.getDetailBlock());

		View detailView = (mDetailController != null) ? mDetailController.getView(context) : null;
		mMasterView = (mMasterController != null) ? mMasterController.getView(context) : null;

		if (mMasterView != null) {
			// The master gets the block's width as is, in pixels, at full height; whether it
			// starts shown or hidden comes from the block.
			mMasterView.setLayoutParams(new LinearLayout.LayoutParams(block.getMasterWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
			mMasterView.setVisibility(block.isMasterInitiallyVisible() ? View.VISIBLE : View.GONE);
		}
		if (detailView != null) {
			// A width of 0 with weight 1 makes the detail take whatever the master leaves, so when
			// the master is GONE the detail spans the whole row.
			detailView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		}
		// With the master on the right the detail is added first, since LinearLayout lays children
		// out in adding order.
		if (block.isMasterOnRight()) {
			addIfNotNull(detailView);
			addIfNotNull(mMasterView);
		} else {
			addIfNotNull(mMasterView);
			addIfNotNull(detailView);
		}
		return mLayout;
	}

	private void addIfNotNull(View view) {
		if (view != null) {
			mLayout.addView(view);
		}
	}

	public boolean isMasterVisible() {
		// A missing master counts as hidden.
		return mMasterView != null && mMasterView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Shows the master pane when it is hidden and hides it when it shows.
	 */
	public void toggleMaster() {
		if (mMasterView == null) {
			return;
		}
		final boolean show = !isMasterVisible();
		// The animation is skipped when the block is not animated, or when hiding a view never
		// laid out (width 0), as there is nothing on screen to slide; && binds before ||.
		if (!getBlock().isAnimated() || mMasterView.getWidth() == 0 && !show) {
			mMasterView.setVisibility(show ? View.VISIBLE : View.GONE);
			return;
		}
		int width = getBlock().getMasterWidth();
		// Example: a 300 px master on the left has direction -1, so showing slides it from -300 to
		// 0 and hiding slides it from 0 to -300, off its own edge.
		int direction = getBlock().isMasterOnRight() ? 1 : -1;
		TranslateAnimation anim = show
				? new TranslateAnimation(direction * width, 0, 0, 0)
				: new TranslateAnimation(0, direction * width, 0, 0);
		anim.setDuration(ANIMATION_MS);
		// A shown pane must be VISIBLE before the animation starts so it is drawn sliding in; a
		// hidden pane stays visible until the animation ends, and only then goes GONE so the
		// detail widens.
		if (show) {
			mMasterView.setVisibility(View.VISIBLE);
		} else {
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					mMasterView.setVisibility(View.GONE);
				}
			});
		}
		mMasterView.startAnimation(anim);
	}

	/**
	 * The first refresh is the one getView makes; the panes have refreshed themselves then.
	 */
	@Override
	public void refreshView() {
		// Later refreshes refresh both panes.
		if (mIsInitialized) {
			if (mMasterController != null) {
				mMasterController.refresh();
			}
			if (mDetailController != null) {
				mDetailController.refresh();
			}
		}
		mIsInitialized = true;
	}

	@Override
	public void onPause() {
		if (mMasterController != null) {
			mMasterController.onPause();
		}
		if (mDetailController != null) {
			mDetailController.onPause();
		}
	}

	@Override
	public void onResume() {
		if (mMasterController != null) {
			mMasterController.onResume();
		}
		if (mDetailController != null) {
			mDetailController.onResume();
		}
	}

	@Override
	public void onDestroy() {
		if (mMasterController != null) {
			mMasterController.onDestroy();
		}
		if (mDetailController != null) {
			mDetailController.onDestroy();
		}
		// The children are destroyed before this controller's own teardown.
		super.onDestroy();
	}

	@Override
	public ArrayList<BlockViewController> getSubBlockControllers() {
		// The list holds this controller's own entries plus those of each pane.
		ArrayList<BlockViewController> result = super.getSubBlockControllers();
		if (mMasterController != null) {
			result.addAll(mMasterController.getSubBlockControllers());
		}
		if (mDetailController != null) {
			result.addAll(mDetailController.getSubBlockControllers());
		}
		return result;
	}
}
