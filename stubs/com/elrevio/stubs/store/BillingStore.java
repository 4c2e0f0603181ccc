package com.elrevio.stubs.store;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the app store's in-app billing service (Google Play Billing) behind
 * com.elrevio.managers.EsInAppBillingMgr.
 * <p>
 * This store takes no payments: every purchase request is answered BILLING_UNAVAILABLE (from the
 * main looper), nothing is ever owned (getOwnedProducts is empty) and consuming answers
 * ITEM_NOT_OWNED. Each request is kept (getRequests(), e.g. "buy inapp gold_pack") and logged
 * under the tag "BillingStore", so runs can see what the app asked for.
 */
public class BillingStore
{
    private static final String TAG = "BillingStore";

    /** Product types, as the store names them. */
    public static final String TYPE_INAPP = "inapp";
    public static final String TYPE_SUBS = "subs";

    /** Response codes, as the store's billing API numbers them. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** The answer to a purchase request. purchaseToken is null unless the answer is RESULT_OK. */
    public interface PurchaseListener
    {
        void onPurchaseFinished(int responseCode, String productId, String purchaseToken);
    }

    private static BillingStore sInstance;

    private final List<String> mRequests = new ArrayList<String>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized BillingStore getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new BillingStore();
        }
        return sInstance;
    }

    private BillingStore()
    {
    }

    /** Starts buying productId; the listener gets the answer (always RESULT_BILLING_UNAVAILABLE). */
    public void launchPurchaseFlow(Activity activity, final String productId, String type, final PurchaseListener listener)
    {
        record("buy " + type + " " + productId);
        if (listener == null)
        {
            return;
        }
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onPurchaseFinished(RESULT_BILLING_UNAVAILABLE, productId, null);
            }
        });
    }

    /** The product ids of this type the user owns: none. */
    public List<String> getOwnedProducts(String type)
    {
        record("owned " + type);
        return Collections.emptyList();
    }

    /** Uses up a bought product so it can be bought again: nothing is owned, so RESULT_ITEM_NOT_OWNED. */
    public int consume(String productId)
    {
        record("consume " + productId);
        return RESULT_ITEM_NOT_OWNED;
    }

    /** Every request made so far, oldest first. */
    public synchronized List<String> getRequests()
    {
        return new ArrayList<String>(mRequests);
    }

    private synchronized void record(String request)
    {
        mRequests.add(request);
        Log.i(TAG, request);
    }
}
