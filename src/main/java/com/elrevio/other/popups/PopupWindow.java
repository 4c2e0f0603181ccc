package com.elrevio.other.popups;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elrevio.AppResource;
import com.elrevio.managers.LogMgr;

import java.lang.ref.WeakReference;

/**
 * A popup showing a block or layer's view over the screen, drawn in the activity's own window:
 * below its anchor view (kept inside the screen), or centred when there is no anchor. With a
 * background it gets a dark rounded frame; without, only the content's own look shows. A touch
 * outside the content closes it.
 */
public class PopupWindow {

	private static final String TAG = PopupWindow.class.getSimpleName();

	/**
	 * The popup shown last, while it shows.
	 */
	private static WeakReference<PopupWindow> sShowing;

	private View mAnchor;
	private View mContentView;
	private boolean mUsesBackground;
	private FrameLayout mOverlay;
	private FrameLayout mFrame;

	public PopupWindow(View anchor) {
		mAnchor = anchor;
	}

	public void setAnchor(View anchor) {
		mAnchor = anchor;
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

	public boolean isShowing() {
		return mOverlay != null && mOverlay.getParent() != null;
	}

	/**
	 * The popup showing in the activity, or null.
	 */
	public static PopupWindow getShowingPopup(Activity activity) {
		PopupWindow popup = sShowing != null ? sShowing.get() : null;
		if (popup == null || !popup.isShowing() || getActivity(popup.mOverlay.getContext()) != activity) {
			return null;
		}
		return popup;
	}

	public void show() {
		if (mContentView == null) {
			return;
		}
		Activity activity = getActivity(mAnchor != null ? mAnchor.getContext() : mContentView.getContext());
		if (activity == null) {
			activity = AppResource.getInstance().getCurrentActivity();
		}
		ViewGroup root = activity != null ? (ViewGroup) activity.findViewById(android.R.id.content) : null;
		if (root == null) {
			LogMgr.warn(TAG, "No window to show the popup in");
			return;
		}
		dismiss();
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

		// The frame holds the content and takes the touches on it, so only touches outside
		// reach the overlay and close the popup.
		mFrame = new FrameLayout(activity);
		mFrame.setClickable(true);
		if (mUsesBackground) {
			GradientDrawable background = new GradientDrawable();
			background.setColor(Color.argb(230, 32, 32, 32));
			background.setCornerRadius(AppResource.getInstance().getScaledDimension(8));
			mFrame.setBackgroundDrawable(background);
			int padding = AppResource.getInstance().getScaledDimension(6);
			mFrame.setPadding(padding, padding, padding, padding);
		}
		mFrame.addView(mContentView, new FrameLayout.LayoutParams(width, height));

		mOverlay = new FrameLayout(activity);
		mOverlay.setClickable(true);
		mOverlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		mOverlay.addView(mFrame, getFrameLayoutParams(root));
		root.addView(mOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		sShowing = new WeakReference<PopupWindow>(this);
	}

	/**
	 * Below the anchor, moved left as needed to stay on the screen; centred without an anchor.
	 */
	private FrameLayout.LayoutParams getFrameLayoutParams(View root) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		if (mAnchor == null || mAnchor.getWindowToken() == null) {
			params.gravity = Gravity.CENTER;
			return params;
		}
		int[] anchorAt = new int[2];
		int[] rootAt = new int[2];
		mAnchor.getLocationInWindow(anchorAt);
		root.getLocationInWindow(rootAt);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		int left = anchorAt[0] - rootAt[0];
		int top = anchorAt[1] - rootAt[1] + mAnchor.getHeight();
		ViewGroup.LayoutParams contentParams = mContentView.getLayoutParams();
		int contentWidth = contentParams != null ? contentParams.width : 0;
		if (contentWidth > 0 && root.getWidth() > 0 && left + contentWidth > root.getWidth()) {
			left = Math.max(0, root.getWidth() - contentWidth);
		}
		params.leftMargin = Math.max(0, left);
		params.topMargin = Math.max(0, top);
		return params;
	}

	/**
	 * Moves a showing popup back under its anchor (after the anchor moved or the content changed
	 * size).
	 */
	public void updatePopupPosition() {
		if (!isShowing()) {
			return;
		}
		View root = (View) mOverlay.getParent();
		mFrame.setLayoutParams(getFrameLayoutParams(root));
	}

	public void dismiss() {
		if (mOverlay != null) {
			if (mOverlay.getParent() instanceof ViewGroup) {
				((ViewGroup) mOverlay.getParent()).removeView(mOverlay);
			}
			if (mFrame != null) {
				mFrame.removeAllViews();
			}
			mOverlay = null;
			mFrame = null;
		}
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
