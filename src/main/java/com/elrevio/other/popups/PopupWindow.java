package com.elrevio.other.popups;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elrevio.AppResource;
import com.elrevio.managers.LogMgr;

/**
 * A popup showing a block or layer's view over the screen: dropped down from its anchor view, or
 * centred in the window when there is no anchor. With a background it gets a dark rounded frame;
 * without, the content's own look is all that shows. Touching outside it closes it.
 */
public class PopupWindow {

	private static final String TAG = PopupWindow.class.getSimpleName();

	private View mAnchor;
	private View mContentView;
	private boolean mUsesBackground;
	private android.widget.PopupWindow mWindow;

	public PopupWindow(View anchor) {
		mAnchor = anchor;
	}

	public void setAnchor(View anchor) {
		mAnchor = anchor;
	}

	public View getAnchor() {
		return mAnchor;
	}

	public void setUsesBackground(boolean usesBackground) {
		mUsesBackground = usesBackground;
	}

	/**
	 * Takes effect at the next show().
	 */
	public void setContentView(View contentView) {
		mContentView = contentView;
	}

	public View getContentView() {
		return mContentView;
	}

	public boolean isShowing() {
		return mWindow != null && mWindow.isShowing();
	}

	public void show() {
		if (mContentView == null) {
			return;
		}
		View parentView = getParentView();
		if (parentView == null || parentView.getWindowToken() == null && mAnchor == null) {
			LogMgr.warn(TAG, "No window to show the popup in");
		}
		if (mContentView.getParent() instanceof ViewGroup) {
			((ViewGroup) mContentView.getParent()).removeView(mContentView);
		}

		int width = ViewGroup.LayoutParams.WRAP_CONTENT;
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		ViewGroup.LayoutParams params = mContentView.getLayoutParams();
		if (params != null) {
			width = params.width;
			height = params.height;
		}

		View content = mContentView;
		if (mUsesBackground) {
			FrameLayout frame = new FrameLayout(mContentView.getContext());
			GradientDrawable background = new GradientDrawable();
			background.setColor(Color.argb(230, 32, 32, 32));
			background.setCornerRadius(AppResource.getInstance().getScaledDimension(8));
			frame.setBackgroundDrawable(background);
			int padding = AppResource.getInstance().getScaledDimension(6);
			frame.setPadding(padding, padding, padding, padding);
			frame.addView(mContentView, new FrameLayout.LayoutParams(width, height));
			content = frame;
		}

		mWindow = new android.widget.PopupWindow(content, width, height, true);
		mWindow.setOutsideTouchable(true);
		// A background drawable is needed for outside touches and the back key to close it.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		try {
			if (mAnchor != null && mAnchor.getWindowToken() != null) {
				mWindow.showAsDropDown(mAnchor);
			} else if (parentView != null) {
				mWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
			}
		} catch (Exception e) {
			LogMgr.error(TAG, "Could not show popup", e);
		}
	}

	/**
	 * Moves a showing popup back under its anchor (after the anchor moved or the content changed
	 * size).
	 */
	public void updatePopupPosition() {
		if (!isShowing()) {
			return;
		}
		try {
			if (mAnchor != null && mAnchor.getWindowToken() != null) {
				mWindow.update(mAnchor, mWindow.getWidth(), mWindow.getHeight());
			} else {
				mWindow.update();
			}
		} catch (Exception e) {
			LogMgr.error(TAG, "Could not move popup", e);
		}
	}

	public void dismiss() {
		if (mWindow != null) {
			try {
				if (mWindow.isShowing()) {
					mWindow.dismiss();
				}
			} catch (Exception e) {
				LogMgr.error(TAG, "Could not dismiss popup", e);
			}
			mWindow = null;
		}
	}

	/**
	 * The view of the window the popup shows in: the anchor's root, else the content's activity.
	 */
	private View getParentView() {
		if (mAnchor != null) {
			return mAnchor.getRootView();
		}
		Activity activity = getActivity(mContentView.getContext());
		if (activity == null) {
			activity = AppResource.getInstance().getCurrentActivity();
		}
		return activity != null ? activity.getWindow().getDecorView() : null;
	}

	private static Activity getActivity(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
}
