/*
 * Swaps the block shown inside a container of the current AppViewControllerActivity, with an
 * optional animation, and can report the swap to tracking as a view change. exec builds the
 * animation details, calls replaceBlockInContainer with the 'container' and 'block' ids, and only
 * after that, when reportsAsViewChange is true, looks the block up in AppResource. It then logs a
 * synthetic ESView whose id is 'block_' plus the block id and whose name is viewReportingName or,
 * failing that, the block's name.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.LogMgr;
import com.elrevio.managers.TrackingMgr;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.other.ESView;
import com.elrevio.util.AnimUtils;
import com.elrevio.util.Util;

import java.util.HashMap;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class SetContainerBlockAction extends ESAction {

    private static final String TAG = SetContainerBlockAction.class.getSimpleName();

    private static final String CONTAINER = "container_set_block";

    @Override
    public String getType() {
        return CONTAINER;
    }

    @Override
    public boolean exec(Activity context, View view) {
        // AnimationDetails is an inner class of AnimUtils, so an AnimUtils instance is needed to
        // build it. It stays unset when the transition is null or 'none' in any letter case.
        AnimUtils.AnimationDetails animDetails = new AnimUtils().new AnimationDetails();
        String aniStr = getTransitionName();
        if (aniStr != null && !aniStr.equalsIgnoreCase("none")) {
            animDetails.setAnimationNm(aniStr);
            // zeroFloatIfNotValid turns a missing or unparseable duration into 0.
            animDetails.setDuration(getDuration());
        }
        // The cast is unchecked, so exec must be called with an AppViewControllerActivity.
        AppViewControllerActivity appActivity = (AppViewControllerActivity) context;
        appActivity.replaceBlockInContainer(getContainerId(), getBlockId(), animDetails);

        boolean shouldReportsAsViewChange = getReportsAsViewChange();
        if (shouldReportsAsViewChange) {
            // Now that the block has been assigned, report this as a view change
            // by constructing a fake "Name" for the Block being assigned, as well as its ID
            reportAsViewChange();
        }

        return true;
    }

    private void reportAsViewChange() {
        HashMap<String, String> attributesMap = new HashMap<String, String>();
        // The block must exist in AppResource, because the result is used without a null check on
        // the next line.
        Block block = AppResource.getInstance().getBlockWithID(getBlockId());
        // For example, block id 'intro' gives the view id 'block_intro'.
        String fakeViewId = "block_" + block.getBlockID();
        String fakeViewName = getViewReportingNameForBlock(block);

        LogMgr.info(TAG, "Creating a fake ESView (w/ID:" + fakeViewId + ") to be used for Reporting since this action has the attribute 'Report As View Change' set");
        attributesMap.put("name", fakeViewName);
        attributesMap.put("id", fakeViewId);
        ESView fakeESView = new ESView(attributesMap);

        // Let's report this as a View change, with the ID of Block to be used as ViewID
        TrackingMgr.getInstance().logView(fakeESView);
    }

    private String getTransitionName() {
        // Returns null when the attribute is unset, and exec treats that the same as 'none'.
        return expandKey("transition");
    }

    private float getDuration() {
        return Util.zeroFloatIfNotValid(expandKey("duration"));
    }

    private String getContainerId() {
        return expandKey("container");
    }

    private boolean getReportsAsViewChange() {
        return Util.getBool((expandKey("reportsAsViewChange")));
    }

    private String getViewReportingNameForBlock(Block block) {
        String retVal = Util.blankIfNull(expandKey("viewReportingName"));
        
        // If user didn't bother to specify explicitly what ViewReportingName should be used, use the BlockName itself
        if (retVal.equals("")) {
            retVal = block.getName();
        }

        return retVal;
   }

    private String getBlockId() {
        return expandKey("block");
    }
}
