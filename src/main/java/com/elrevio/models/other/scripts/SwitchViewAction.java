/*
 * Moves the app to another view, or performs a Back press when the view is "Back". A normal switch
 * first updates AppResource's history according to the "history" attribute and tells the current
 * screen which view is coming next. It then starts the portrait or landscape view activity with
 * the chosen transition. The current activity is finished unless the history was pushed, so pushed
 * screens stay on Android's back stack.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.AppViewControllerActivityLandscape;
import com.elrevio.BasePreferenceActivity;
import com.elrevio.Settings;
import com.elrevio.SplashScreenActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.other.ESView;
import com.elrevio.util.AnimUtils;
import com.elrevio.util.Util;

@ESRegisterComponent( componentType = ESModuleElementType.ACTION )
public class SwitchViewAction extends ESAction
{
    private static final String TAG = SwitchViewAction.class.getSimpleName();

    private static final String PUSH = "push";
    private static final String CLEAR = "clear";

    @Override
    public String getType()
    {
        return "view_change";
    }

    @Override
    public boolean exec(Activity context, View view)
    {
        boolean successful = true;
        String viewID = getViewID();

        // The match ignores case, so "back" and "BACK" also take the Back path; a blank id does
        // not and goes to switchView.
        if( isBackViewSwitch( viewID ) )
        {
            simulateBackKeyPush( context, viewID );
        }
        else
        {
            switchView( context, viewID );
        }

        return successful;
    }

    private void switchView( Activity context, String viewID )
    {
        // Must run before startActivity: it decides whether the current activity is finished
        // afterwards, and it clears AppResource's current activity.
        boolean preserveInAndroidStack = manageHistoryStack( context );

        notifyOfSwitchView( context, viewID );

        LogMgr.debug(TAG, String.format("Switch View: %s", viewID));

        AnimUtils.Transition transition = AnimUtils.getTransition( getTransition() );
        Intent intent = buildIntent( context, viewID, transition );
        context.startActivity(intent);
        // Called right after startActivity, as Android requires, so the new activity opens with
        // this transition in and out.
        context.overridePendingTransition(transition.getTransitionIn(), transition.getTransitionOut());

        // For example, "push" with room in the stack keeps this activity; "push" with a full
        // stack, "clear" or a blank value finishes it.
        if( !preserveInAndroidStack )
        {
            context.finish();
        }
    }

    /**
     * Returns true only when the history attribute is "push", the stack is not full and the
     * current screen is not headed to its home page; in that case the history counter is raised.
     * "clear" empties the history, and any other value, blank included, leaves it alone.
     */
    private boolean manageHistoryStack( Activity context )
    {
        String history = getPushHistoryType();
        boolean shouldApplyPush =
                ! ( AppResource.getInstance().isHistoryStackFull() || isGoToHomePage( context ) );
        boolean pushHistory =
                history.equals( PUSH ) && shouldApplyPush;

        if( pushHistory )
        {
            AppResource.getInstance().incrementHistoryStackCounter( context );
        }
        else if( history.equals( CLEAR ) )
        {
            AppResource.getInstance().clearHistory();
        }

        // Reset on every switch, whether pushed or not.
        AppResource.getInstance().setCurrentActivity( null );

        return pushHistory;
    }

    private Intent buildIntent( Activity context, String viewID, AnimUtils.Transition transition )
    {
        ESView view = AppResource.getInstance().getViewWithId( viewID );
        // A view id with no matching view opens in portrait.
        boolean isPortrait = view == null || !view.isLandscape();
        Class c = isPortrait ? AppViewControllerActivity.class : AppViewControllerActivityLandscape.class;

        Intent intent = new Intent( context, c );
        // The Back transitions are handed to the new activity as extras, next to the view id.
        intent.putExtra("view", viewID);
        intent.putExtra("transitionInBack", transition.getTransitionInBack());
        intent.putExtra("transitionOutBack", transition.getTransitionOutBack());

        return intent;
    }

    private void notifyOfSwitchView( Activity context, String viewID )
    {
        // Perform any preparation before finishing this Activity...
        if( context instanceof SplashScreenActivity )
        {
            ((SplashScreenActivity) context).setSwitchViewOccurredViewId( viewID );
        }
        else if( context instanceof Settings )
        {
            ((Settings) context).dismissPopup();
            ((Settings) context).setSwitchViewOccurredViewId( viewID );
        }
        else if( context instanceof AppViewControllerActivity )
        {
            ((AppViewControllerActivity) context).dismissPopup();
            ((AppViewControllerActivity) context).setSwitchViewOccurredViewId( viewID );
        }
    }

    private boolean isBackViewSwitch( String viewID )
    {
        return "Back".equalsIgnoreCase( viewID );
    }

    private void simulateBackKeyPush( Activity context, String viewID )
    {
        resetBackBlock( context, viewID );
        // A whole back press, down then up, is dispatched after the back block has been reset, so
        // activities that leave Back to Android, which acts on a tracked key-up, go back too.
        context.dispatchKeyEvent( new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK) );
        context.dispatchKeyEvent( new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK) );
    }

    private void resetBackBlock( Activity context, String viewID )
    {
        /*
         * Special case for when the Back key is used and overridden by the app itself:  need to ensure
         * that the String-value corresponding to the Back BlockId is "reset" so that subsequent calls
         * to dispatchKeyEvent() will correctly defer to Android's default behavior rather than the AVC.
         */
        if( context instanceof AppViewControllerActivity )
        {
            ((AppViewControllerActivity) context).setBackBlock(null);
            ((AppViewControllerActivity) context).setSwitchViewOccurredViewId( viewID );
        }
    }

    /**
     * True when the current screen is one of the three listed activity types and its
     * isGoToHomePage returns true; any other activity gives false.
     */
    private boolean isGoToHomePage( Activity context )
    {
        return ( context instanceof AppViewControllerActivity && ((AppViewControllerActivity) context).isGoToHomePage() ) ||
               ( context instanceof Settings && ((Settings) context).isGoToHomePage() ) ||
               ( context instanceof BasePreferenceActivity && ((BasePreferenceActivity) context).isGoToHomePage() );
    }

    private String getPushHistoryType()
    {
        // These getters read attributesMap directly rather than through expandKey and turn an
        // absent value into a blank string, so the equals checks never see null.
        return Util.blankIfNull( attributesMap.get("history") );
    }

    private String getViewID()
    {
        return Util.blankIfNull( attributesMap.get("view") );
    }

    private String getTransition()
    {
        return Util.blankIfNull( attributesMap.get("transition") );
    }

}
