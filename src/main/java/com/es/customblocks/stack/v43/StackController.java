/*
 * Builds a linear layout, wrapped in a scroll view when the block scrolls, whose children are the
 * views of the sub-blocks named by the block's settings, each sized by its setting's dimension
 * type. getViewLayout must run first, because it creates mLayout and sets the direction flag that
 * refreshView, addChildBlocks and measure read. After its first run, refreshView destroys and
 * re-adds all children, then refreshes the child controllers and writes changed fixed lengths into
 * layout params. Each child view is tagged with a ViewHolder kept in one of four per-type lists,
 * so measure can find it again to give percent children their share and shrink weighted children
 * by the difference.
 */
package com.es.customblocks.stack.v43;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.controllers.blocks.BlockViewController;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.other.settings.LinearLayoutSetting;
import com.elrevio.models.other.settings.Setting;
import com.elrevio.other.listener.LayoutListener;
import com.elrevio.views.ESLinearLayout;
import com.elrevio.views.ESScrollView;

import java.util.ArrayList;
import java.util.List;

public class StackController extends BlockViewController implements LayoutListener {
  /**
   * One list per dimension type; each stays null until a child of that type is added and is set
   * back to null by removeBlocks, so every reader must null-check it.
   */
  protected List<ViewHolder> mPercentHolders, mWeightHolders, mFixedHolder, mWrapContentHolder;
  /**
   * Controllers of the children now in the layout, in settings order; each is destroyed and the
   * list cleared before a rebuild.
   */
  private List<BlockViewController> mBlockControllers = new ArrayList<>();
  protected ESLinearLayout mLayout;
  /**
   * Sum of the weights of weight-sized children, the divisor measure uses to split the length
   * taken up or freed by percent children.
   */
  protected int mTotalWeight;
  protected boolean mIsVerticalDirection;
  /**
   * Cleared at the end of the first refreshView; until then there are no children to remove.
   */
  private boolean mIsFirstRun = true;


  public StackController(Block b) {
    super(b);
  }

  @Override
  public StackBlock getBlock() {
    return (StackBlock) super.getBlock();
  }


  @Override
  public View getViewLayout(AppViewControllerActivity context) {
    int direction = getBlock().getDirection();
    // Cached because addChildBlocks and measure choose height or width by this flag.
    mIsVerticalDirection = direction == LinearLayout.VERTICAL;
    mLayout = new ESLinearLayout(context);
    mLayout.setOrientation(direction);
    View v = mLayout;

    // If this is scrollable, we wrap the layout with responding scrollview (for horizontal and vertical scroll)
    if (getBlock().isScrollable()) {
      // The scroll view's axis matches the stack's orientation, and setFillViewport stretches the
      // layout to fill the viewport when its content is shorter.
      if (mIsVerticalDirection) {
        ESScrollView scrollView = new ESScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.addView(mLayout);
        v = scrollView;
      } else {
        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.addView(mLayout);
        v = scrollView;
      }
    }

    // The background goes on the outermost view, which is the scroll view when there is one.
    setLayoutBackground(context, v, block);
    return v;
  }

  /**
   * Tags the view with a new holder that keeps the setting and its current dimension, so the view
   * can be found later with findViewWithTag(holder) and the stored value compared with a fresh
   * one.
   */
  private void addViewHolder(View v, List<ViewHolder> holders, LinearLayoutSetting setting) {
    ViewHolder holder = new ViewHolder(setting.getDimension());
    holder.setting = setting;
    holders.add(holder);
    v.setTag(holder);
  }

  @Override
  public void refreshView() {
    // Later refreshes rebuild from scratch: old controllers are destroyed and all views and holder
    // lists are discarded before the children are added again.
    if (!mIsFirstRun) {
      removeBlocks();
    }
    addChildBlocks(mContext);
    // Refresh the child controllers once their views have been added to the layout
    if (mBlockControllers != null) {
      for (BlockViewController c : mBlockControllers) {
        c.refresh();
      }
    }
    // Percent and weight holders only take the setting's current dimension for the next measure
    // pass; fixed children instead get the new value written into their layout params.
    updateViewHolderDimensions(mPercentHolders);
    updateViewHolderDimensions(mWeightHolders);
    if (mFixedHolder != null) {
      int newValue;
      for (ViewHolder holder : mFixedHolder) {
        newValue = holder.setting.getDimension();
        if (newValue != holder.value) {
          holder.value = newValue;
          View view = mLayout.findViewWithTag(holder);
          if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
              // Only the length along the stack's axis changes; the cross axis keeps the
              // match_parent set in addChildBlocks.
              if (mIsVerticalDirection) {
                params.height = newValue;
              } else {
                params.width = newValue;
              }
              view.setLayoutParams(params);
            }
          }
        }
      }
    }

    mIsFirstRun = false;
  }

  private void removeBlocks() {
    for (BlockViewController v : mBlockControllers) {
      v.onDestroy();
    }
    mLayout.removeAllViews();
    mPercentHolders = null;
    mWeightHolders = null;
    mFixedHolder = null;
    mWrapContentHolder = null;
    // Reset so that adding the same weighted children again does not double the total.
    mTotalWeight = 0;
    mBlockControllers.clear();
  }

  private void addChildBlocks(AppViewControllerActivity context) {
    List<Setting> settings = getBlock().getSettings();
    View view;
    Block subBlock;
    BlockViewController controller;
    for (Setting s : settings) {
      // Percent and weight dimensions are skipped when the stack is scrollable.
      LinearLayoutSetting llsetting = (LinearLayoutSetting) s;
      LinearLayoutSetting.DIMENSION_TYPE dimensionType = llsetting.getDimensionType();

      if (getBlock().isScrollable()
          && (LinearLayoutSetting.DIMENSION_TYPE.WEIGHT == dimensionType
              || LinearLayoutSetting.DIMENSION_TYPE.PERCENT == dimensionType)) {
        // A skipped child gets no controller, view or holder.
        continue;
      }
      String blockId = llsetting.getBlock();
      // The setting names the child block by ID; the block is fetched from AppResource, and a
      // child with no controller is left out.
      subBlock = AppResource.getInstance().getBlockWithID(blockId);
      controller = BlockViewController.getControllerWithBlock(subBlock);
      if (controller != null) {
        controller.setEventListener(mEventListener);
        controller.setDataSourceState(mDataSourceState);
        view = controller.getView(context);
        if (view == null) {
          // A controller with no view is detached from this stack's listener and data source and
          // kept out of mBlockControllers, so it is never refreshed or destroyed here.
          controller.setEventListener(null);
          controller.setDataSourceState(null);
          continue;
        }
        mBlockControllers.add(controller);

        // Set tag for the view so we can find it again for the dimension calculations later

        if (LinearLayoutSetting.DIMENSION_TYPE.PERCENT == dimensionType) {
          // We might need to update the height if the view is using percent, which uses a layout listener.
          if (mLayout.getLayoutListener() == null) {
            // Set once, by the first percent child; removeBlocks does not clear it.
            mLayout.setLayoutListener(this);
          }
          if (mPercentHolders == null) {
            mPercentHolders = new ArrayList<>();
          }
          addViewHolder(view, mPercentHolders, llsetting);
        } else if (LinearLayoutSetting.DIMENSION_TYPE.WEIGHT ==dimensionType) {
          // Sums the weights, so the shares taken in measure() add up to the whole.
          mTotalWeight += llsetting.getDimension();
          if (mWeightHolders == null) {
            mWeightHolders = new ArrayList<>();
          }
          addViewHolder(view, mWeightHolders, llsetting);
        } else if (LinearLayoutSetting.DIMENSION_TYPE.FIXED == dimensionType) {
          if (mFixedHolder == null) {
            mFixedHolder = new ArrayList<>();
          }
          addViewHolder(view, mFixedHolder, llsetting);
        } else if (LinearLayoutSetting.DIMENSION_TYPE.CONTENT == dimensionType) {
          if (mWrapContentHolder == null) {
            mWrapContentHolder = new ArrayList<>();
          }
          addViewHolder(view, mWrapContentHolder, llsetting);
        }

        // Along the stack's axis the child takes the setting's dimension, across it match_parent;
        // for a weight child the same number is both length and layout weight, e.g. weight 2 in a
        // vertical stack gives height 2 and weight 2.
        int height = mIsVerticalDirection? llsetting.getDimension(): ViewGroup.LayoutParams.MATCH_PARENT;
        int width = mIsVerticalDirection? ViewGroup.LayoutParams.MATCH_PARENT : llsetting.getDimension();
        LinearLayout.LayoutParams param;
        if (LinearLayoutSetting.DIMENSION_TYPE.WEIGHT == dimensionType) {
          param = new LinearLayout.LayoutParams(width, height, llsetting.getDimension());
        } else {
          param = new LinearLayout.LayoutParams(width, height);
        }
        view.setLayoutParams(param);
        mLayout.addView(view);
      }
    }
  }

  @Override
  public ArrayList<BlockViewController> getSubBlockControllers() {
    // A child that reports sub-controllers is replaced by that list, otherwise it is added itself;
    // this stack is appended last, so a nested stack's list already ends with the nested stack.
    ArrayList<BlockViewController> controllers = new ArrayList<>();
    List<BlockViewController> list;
    for (BlockViewController b : mBlockControllers) {
      list = b.getSubBlockControllers();
      if (list == null || list.size() == 0) {
        controllers.add(b);
      } else {
        controllers.addAll(list);
      }
    }
    controllers.add(this);
    return controllers;
  }

  @Override
  public void measure(int w, int h) {
    // Holds the summed absolute change in length of the percent children after they are
    // re-measured to their share.
    int totalLengthDif = 0;
    if (mPercentHolders != null) {
      View v;
      for (ViewHolder holder : mPercentHolders) {
        v = mLayout.findViewWithTag(holder);
        if (mIsVerticalDirection) {
          totalLengthDif += updateHeightUsingPercent(v, holder.value, w, h);
        } else {
          totalLengthDif += updateWidthUsingPercent(v, holder.value, w, h);
        }
      }
    }
    // Nothing is taken when no length changed, when the weight total is 0 (which would divide by
    // zero) or when there are no weighted children. Example, vertical, h = 1000: a 30% child
    // measured at 100 becomes 300, a difference of 200; with weights 1 and 2 (total 3) each weight
    // unit gives up 66 with 2 left over, so the children lose 66+1 and 132+1, 200 in all.
    if (totalLengthDif > 0 && mTotalWeight > 0 && mWeightHolders != null) {
      View v;
      int currentLength,
        weight,
        newLength,
        lengthDeductByWeight = totalLengthDif / mTotalWeight,
        leftOver = totalLengthDif % mTotalWeight,
        newWidth, newHeight;
      for (ViewHolder holder : mWeightHolders) {
        v = mLayout.findViewWithTag(holder);
        weight = holder.value;
        // Starts from the length LinearLayout already measured for the child; the cross axis is
        // then set exactly to the stack's w or h.
        currentLength = mIsVerticalDirection? v.getMeasuredHeight(): v.getMeasuredWidth();
        newLength = currentLength - (lengthDeductByWeight * weight);
        if (leftOver > 0 ) { /* If there exist a non-zero odd / left over pixel value, we distribute them out */
          // Each child gives up at most its weight more. Example: with 1 left over, a child of
          // weight 2 gives up 1, and the remainder goes negative, which ends the handout.
          if (weight > leftOver) {
            newLength -= leftOver;
          } else {
            newLength -= weight;
          }
          leftOver -= weight;
        }
        newWidth = mIsVerticalDirection ? w : newLength;
        newHeight = mIsVerticalDirection? newLength: h;
        updateMeasurements(v, newWidth, newHeight);
      }
    }
  }

  private void updateViewHolderDimensions(List<ViewHolder> holders) {
    if (holders != null) {
      for (ViewHolder holder : holders) {
        holder.value = holder.setting.getDimension();
      }
    }
  }

  protected int updateHeightUsingPercent(View v, float percent, int w, int h) {
    int previousHeight = v.getMeasuredHeight();
    // Example: h = 800 and 25 percent give 200; the cast truncates toward zero, and the returned
    // difference is absolute, so growth and shrinkage add up alike.
    int newHeight = (int) ((h * percent) / 100f);
    updateMeasurements(v, w, newHeight);
    return Math.abs(newHeight - previousHeight);
  }

  protected int updateWidthUsingPercent(View v, float percent, int w, int h) {
    int previousWidth = v.getMeasuredWidth();
    int newWidth = (int) ((w * percent) / 100f);
    updateMeasurements(v, newWidth, h);
    return Math.abs(newWidth - previousWidth);
  }

  protected void updateMeasurements(View v, int w, int h) {
    // Both dimensions are forced with EXACTLY, so the child cannot pick its own size in this pass.
    int wspec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
    int hspec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);
    v.measure(wspec, hspec);
  }

  /**
   * Tag for a child view: value is the dimension measure reads (percent or weight) or the last
   * applied fixed length, and setting is re-read on refresh. findViewWithTag matches by equals,
   * which this class does not override, so each holder finds only its own view.
   */
  protected class ViewHolder {
    int value;
    LinearLayoutSetting setting;

    public ViewHolder(int value) {
      this.value = value;
    }
  }

}
