/*
 * Refreshes one block of the calling AppViewControllerActivity, with in and out animations built
 * from the action's transition attribute and timed by its duration attribute. exec first stores
 * the activity, because the duration parser shows its warning toasts on it. It then builds both
 * animations and gives each one that is not null the same duration in milliseconds. Finally it
 * hands the block id and both animations to refreshBlock.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.LogMgr;
import com.elrevio.util.AnimUtils;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class RefreshBlockAction extends ESAction {

    private static final String BLOCK_REFRESH = "block_refresh";
    /**
     * Set at the start of each exec so getAnimationDurationInSeconds has an activity to show its
     * toasts on.
     */
    private Activity mActivity = null;

    @Override
    public String getType() {
        return BLOCK_REFRESH;
    }

    @Override
    public boolean exec(Activity context, View v) {
        mActivity = context;
        Animation inAnim = getInTransition();
        Animation outAnim = getOutTransition();

        if (inAnim != null) {
            // Seconds become milliseconds: the 0.5 default gives 500, and a duration of 1.25 gives
            // 1250.
            inAnim.setDuration((long) (getAnimationDurationInSeconds() * 1000));
        }
        if (outAnim != null) {
            outAnim.setDuration((long) (getAnimationDurationInSeconds() * 1000));
        }
        ((AppViewControllerActivity) context).refreshBlock(getBlockId(), inAnim, outAnim);
        return true;
    }

    private String getBlockId() {
        return Util.blankIfNull(expandKey("block"));
    }

    private Animation getInTransition() {
        return AnimUtils.getTransitionInAnimation(Util.blankIfNull(expandKey("transition")));
    }

    private Animation getOutTransition() {
        return AnimUtils.getTransitionOutAnimation(Util.blankIfNull(expandKey("transition")));
    }

    /**
     * A missing duration attribute gives 0.5 seconds. A negative value is flipped to positive, so
     * "-2" yields 2.0. A value of 0 is returned unchanged. On ad hoc builds, both the negative and
     * the zero case also show a toast and log a warning.
     */
    private float getAnimationDurationInSeconds() {
        float duration;
        String rawDuration = expandKey("duration");
        if (rawDuration == null) {
            duration = .5f;
        } else {
            duration = Util.zeroFloatIfNotValid(rawDuration);
            if (duration < 0) {
                if (AppResource.getInstance().isAdHocBuild()) {
                    Toast.makeText(mActivity, "Animation durations can only accept a positive value", Toast.LENGTH_LONG).show();
                    LogMgr.warn("Production Error?", "Animation durations can only accept a positive value");
                }
                duration *= -1;
            } else if (duration == 0) {
                if (AppResource.getInstance().isAdHocBuild()) {
                    Toast.makeText(mActivity, "Your animation duration is 0, so it will not show.", Toast.LENGTH_LONG).show();
                    LogMgr.warn("Production Error?", "Animation durations can only accept a positive value");
                }
            }
        }
        return duration;
    }
}
