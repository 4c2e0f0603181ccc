package com.es.customlayouts.reveal;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elrevio.AppViewControllerActivity;
import com.elrevio.controllers.blocks.BlockViewController;
import com.elrevio.models.blocks.Block;

import java.util.ArrayList;

/**
 * This class contains the view controller logic for a reveal view.  It allows a user to move the top
 * block over the bottom block
 */
public class RevealController extends BlockViewController {
	private FrameLayout mFrameLayout;
	private View mTopBlock;	
	private View mBottomBlock;
	/**
	 * The sign flips after every toggle so that toggles alternate direction; refreshView reloads
	 * it from the block.
	 */
	private int mTopBlockToggleOffset;
	/**
	 * The first refreshView only sets this flag; later calls also refresh the child controllers.
	 */
	private boolean mIsInitialized;
	private int mTopBlockWidth;
	
	
	public RevealController(Block block) {
		super(block);
	}
	
	@Override
	public RevealBlock getBlock() {
		return (RevealBlock)super.getBlock();
	}

	@Override
	public View getViewLayout(AppViewControllerActivity context) {
		RevealBlock block = getBlock();
		BlockViewController topBlockViewController = getBlockViewController(block.getTopBlock());		
		BlockViewController bottomBlockViewController = getBlockViewController(block.getBottomBlock());

		mFrameLayout = new FrameLayout(context);
		
		//Set layout background
		setLayoutBackground(context, mFrameLayout, block);		
		
		// Without a top block only an error label is shown and mTopBlock stays null, so every move
		// is ignored.
		if(topBlockViewController == null) { 
			TextView tv = new TextView(context);
			tv.setText(String.format("Top Block is missing. Block ID: [%s]", block.getTopBlock()));
			tv.setTextColor(Color.RED);
			mFrameLayout.addView(tv);
		} else {
			// The bottom block is added first so the top block, added later, is drawn above it in
			// the FrameLayout.
			if(bottomBlockViewController != null)  {
				View bottomBlock = bottomBlockViewController.getView(context);
				// The tag carries the controller so refreshView and getSubBlockControllers can
				// reach it from the view.
				bottomBlock.setTag(bottomBlockViewController);
				mBottomBlock = bottomBlock;
				mFrameLayout.addView(bottomBlock);
			}
	
			View topBlock = topBlockViewController.getView(context);
			topBlock.setTag(topBlockViewController);
			mTopBlock = topBlock;		
			

			// Check to see if the top block is designed with a width
			int topBlockWidth = block.getTopBlockWidth();
			if(topBlockWidth > 0) {
				//the top block has a width, so set the top block's width
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(topBlockWidth, ViewGroup.LayoutParams.MATCH_PARENT);
				topBlock.setLayoutParams(lp);
			}
			
			// Added after its params are set, so the FrameLayout holds FrameLayout.LayoutParams,
			// which translateX casts to.
			mFrameLayout.addView(topBlock);			
			translateX(block.getTopBlockStartXPosition(), true);
		}
		
		return mFrameLayout;
	}	
	
	@Override
	public void refreshView() {
		RevealBlock block = getBlock();
		
		// Each refresh restores the configured toggle direction and snaps the top block back to
		// its start margin.
		mTopBlockToggleOffset = block.getTopBlockToggleOffset();
		mTopBlockWidth = block.getTopBlockWidth();
		translateX(block.getTopBlockStartXPosition(), true);
		
		// Without a top block there are no child controllers to refresh.
		if(mIsInitialized && mTopBlock != null) {
			BlockViewController topBlockViewController = (BlockViewController)mTopBlock.getTag();
			topBlockViewController.refresh();
			
			if(mBottomBlock != null) {
				BlockViewController bottomBlockViewController = (BlockViewController)mBottomBlock.getTag();
				bottomBlockViewController.refresh();
			}
		} else {
			mIsInitialized = true;
		}
	}	
	
	@Override
	public ArrayList<BlockViewController> getSubBlockControllers() {
		ArrayList<BlockViewController> result = super.getSubBlockControllers();
		
		if(mTopBlock != null) {
			ArrayList<BlockViewController> topBlockResult = ((BlockViewController)mTopBlock.getTag()).getSubBlockControllers();
			if(topBlockResult != null) {
				result.addAll(topBlockResult);
			}
		}
		
		if(mBottomBlock != null) {
			ArrayList<BlockViewController> bottomBlockResult = ((BlockViewController)mBottomBlock.getTag()).getSubBlockControllers();
			if(bottomBlockResult != null) {
				result.addAll(bottomBlockResult);
			}
		}
		
		return result;
	}
	
	/**
	 * Translate the Top Block on the X axis.
	 * An amount of 0 toggles the reveal between open and closed.
	 * 
	 * @param translateAmount - the amount to translate on the X axis
	 */
	public void translateX(int translateAmount) {
		translateX(translateAmount, false);
	}
	
	/**
	 * Translate the Top Block on the X axis or set its initial position.
	 * An amount of 0 toggles the reveal between open and closed.
	 * 
	 * @param translateAmount - the amount to translate on the X axis
	 * @param setStartingPosition - true if you want to set the initial position
	 */
	@SuppressLint("NewApi")
	private void translateX(int translateAmount, boolean setStartingPosition) {
		if(mTopBlock != null) {
			// get the layout params so we can get current position and adjust the margins
			// without moving the view.
			final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mTopBlock.getLayoutParams();
			
			// The starting position is an absolute left margin applied without animation; other
			// moves are relative to the current margin.
			if(setStartingPosition) {
				lp.leftMargin = translateAmount;
				mTopBlock.setLayoutParams(lp);
			} else { 
				final int currentLeftPosition = lp.leftMargin;
				int offsetChange = 0;
				
				if(translateAmount == 0) {
					//get the width of the parent
					int parentWidth = mFrameLayout.getWidth();	
					
					int topBlockWidth;
					// Without a configured width the top block is assumed to span the frame.
					if(mTopBlockWidth>0) {
						topBlockWidth = mTopBlockWidth;
					} else {
						topBlockWidth = parentWidth;
					}
					
					int topBlockRightPosition = currentLeftPosition + topBlockWidth;
					
					// A fully hidden block is first nudged so one pixel is inside the frame.
					// Example: width 300 and margin -400 give right edge -100, offsetChange 101,
					// margin -299.
					if(topBlockRightPosition <= 0 || parentWidth <= currentLeftPosition) {
						//the block is hidden on the left or right side:
						//move it to the edge of the frame first and then
						//animate the top block onto the screen
						if(topBlockRightPosition <= 0) {	
							offsetChange = 1 - topBlockRightPosition; 
							lp.leftMargin = currentLeftPosition + offsetChange; 
						} else { 
							// Example: frame 1000 and margin 1200 give offsetChange 201 and margin
							// 999.
							offsetChange = currentLeftPosition - (parentWidth - 1);
							lp.leftMargin = parentWidth - 1;
						} 
						
						mTopBlock.setLayoutParams(lp);
						final int offset = offsetChange;
						// Posted so the nudged margin is laid out before the animation starts.
						mTopBlock.post(new Runnable() {
					        @Override
					        public void run() {
					        	translateX(lp, translateAmount, currentLeftPosition, offset);
					        }
					    });	
						// The posted call does the move; continuing here would animate twice.
						return;
					}
				} 
				
				translateX(lp, translateAmount, currentLeftPosition, 0);								
			}
		}
	}
	
	/**
	 * Translate the Top Block on the X axis.
	 * An amount of 0 toggles the reveal between open and closed.
	 * 
	 * @param layoutParams - the layout param that will be adjusted
	 * @param translateAmount - the amount to translate on the X axis
	 * @param currentLeftPosition - the current left position
	 * @param offsetChange - the amount of change in the offset
	 */
	private void translateX(final ViewGroup.MarginLayoutParams layoutParams, int translateAmount, int currentLeftPosition, int offsetChange) {
		int toggleOffSet = 0;
		// A zero amount moves by the stored toggle offset and flips its sign; any other amount
		// moves by itself, with offsetChange added to the margin only.
		if(translateAmount == 0) {
			toggleOffSet = mTopBlockToggleOffset;
			
			//translateAmount == 0 toggles between the open and closed states
			layoutParams.leftMargin = currentLeftPosition + toggleOffSet;
			
			//The animation distance is the toggle offset plus the offset change, if any.
			toggleOffSet += offsetChange;
			
			//Switch the direction of the toggle offset
			mTopBlockToggleOffset *= -1;
		} else {
			//Set the new location of the layout
			layoutParams.leftMargin = currentLeftPosition + translateAmount + offsetChange;

			//The animation distance is the translate amount
			toggleOffSet = translateAmount;
		}
					
		// Horizontal only, over 300 ms, from where the old margin shows the block to the new one;
		// fill-after holds the end frame until the listener applies the real margin.
		TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, toggleOffSet, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		anim.setDuration(300);
		anim.setFillEnabled(true);
		anim.setFillBefore(false);
		anim.setFillAfter(true);	
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				//Clear the animation and apply the final layout position
				mTopBlock.clearAnimation();
				// Clearing the animation and applying the params makes the margin, not the
				// transform, hold the final position.
				mTopBlock.setLayoutParams(layoutParams);	
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
			
		});
		mTopBlock.startAnimation(anim);
	}
}
