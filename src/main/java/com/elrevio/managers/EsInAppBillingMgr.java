package com.elrevio.managers;

import android.app.Activity;
import android.text.TextUtils;

import com.elrevio.AppResource;
import com.elrevio.datasource.DataObject;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.datasource.QueryResults;
import com.elrevio.models.other.App;
import com.elrevio.models.other.DataSourcePath;
import com.elrevio.models.other.EventHandler;
import com.elrevio.models.other.scripts.ESEventScripts;
import com.elrevio.models.other.scripts.Script;
import com.elrevio.stubs.store.BillingStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * In-app purchases: buying one-time products and subscriptions through the app store, and which
 * products the user owns.
 * <p>
 * Ownership is only what the store reports (getOwnedProducts) plus purchases the store confirmed
 * in this run; nothing else makes a product owned. After a purchase attempt, whatever its outcome,
 * the dictionary holds "_purchaseProductId" and "_purchaseResult" ("purchased", "canceled",
 * "alreadyOwned" or "failed") and the purchase's completion script (an app.json method name) runs.
 * <p>
 * Template SKUs ([[purchase:/&lt;sku&gt;/owned]]) are numbers: the SKU is the primary key (or, when
 * no row has it as key, the 0-based row index) of a row of the app's product table (the app.xml
 * "androidProductId" path), whose value in that column is the store's product id; with no product
 * table the number itself is the product id.
 */
public class EsInAppBillingMgr {

	private static final String TAG = EsInAppBillingMgr.class.getSimpleName();

	public static final String DICT_PURCHASE_RESULT = "_purchaseResult";
	public static final String DICT_PURCHASE_PRODUCT_ID = "_purchaseProductId";

	public static final String RESULT_PURCHASED = "purchased";
	public static final String RESULT_CANCELED = "canceled";
	public static final String RESULT_ALREADY_OWNED = "alreadyOwned";
	public static final String RESULT_FAILED = "failed";

	private static EsInAppBillingMgr sInstance;

	private final Set<String> mOwned = new HashSet<String>();
	private boolean mOwnedLoaded;

	public static synchronized EsInAppBillingMgr instance() {
		if (sInstance == null) {
			sInstance = new EsInAppBillingMgr();
		}
		return sInstance;
	}

	private EsInAppBillingMgr() {
	}

	private BillingStore getStore() {
		return BillingStore.getInstance(AppResource.getInstance());
	}

	// ===============================================================
	// Buying
	// ===============================================================

	public void buyOnetimeProduct(Activity context, String productId, String completion) {
		buy(context, productId, BillingStore.TYPE_INAPP, completion);
	}

	public void buySubscription(Activity context, String productId, String completion) {
		buy(context, productId, BillingStore.TYPE_SUBS, completion);
	}

	private void buy(final Activity context, final String productId, String type, final String completion) {
		if (TextUtils.isEmpty(productId)) {
			LogMgr.error(TAG, "Purchase requested without a product id");
			finishPurchase(context, productId, RESULT_FAILED, completion);
			return;
		}
		App app = AppResource.getInstance().getApp();
		if (app != null && !app.isInAppPurchaseEnabled()) {
			LogMgr.warn(TAG, "The app does not declare in-app purchases (usesPurchase); asking the store anyway");
		}
		LogMgr.info(TAG, String.format("Buying %s product [%s]", type, productId));
		getStore().launchPurchaseFlow(context, productId, type, new BillingStore.PurchaseListener() {
			@Override
			public void onPurchaseFinished(int responseCode, String id, String purchaseToken) {
				String result;
				switch (responseCode) {
				case BillingStore.RESULT_OK:
					synchronized (EsInAppBillingMgr.this) {
						mOwned.add(productId);
					}
					result = RESULT_PURCHASED;
					break;
				case BillingStore.RESULT_USER_CANCELED:
					result = RESULT_CANCELED;
					break;
				case BillingStore.RESULT_ITEM_ALREADY_OWNED:
					synchronized (EsInAppBillingMgr.this) {
						mOwned.add(productId);
					}
					result = RESULT_ALREADY_OWNED;
					break;
				default:
					result = RESULT_FAILED;
					break;
				}
				LogMgr.info(TAG, String.format("Purchase of [%s] finished: %s (store code %d)", productId, result, responseCode));
				finishPurchase(context, productId, result, completion);
			}
		});
	}

	private void finishPurchase(Activity context, String productId, String result, String completion) {
		DictMgr.getInstance().setDictValue(DICT_PURCHASE_PRODUCT_ID, productId == null ? "" : productId);
		DictMgr.getInstance().setDictValue(DICT_PURCHASE_RESULT, result);
		if (TextUtils.isEmpty(completion)) {
			return;
		}
		ArrayList<Script> scripts = ESEventScripts.getEventScript(completion);
		if (scripts == null) {
			LogMgr.warn(TAG, String.format("Purchase completion [%s] names no script", completion));
			return;
		}
		if (context == null || context.isFinishing()) {
			context = AppResource.getInstance().getCurrentActivity();
		}
		if (context != null) {
			EventHandler.runScripts(context, scripts, null);
		}
	}

	// ===============================================================
	// Ownership
	// ===============================================================

	/**
	 * True when the store says the user owns the product with this SKU (see the class comment).
	 */
	public boolean isOwned(int sku) {
		return isOwned(getProductIdForSku(sku));
	}

	public synchronized boolean isOwned(String productId) {
		if (TextUtils.isEmpty(productId)) {
			return false;
		}
		loadOwned();
		return mOwned.contains(productId);
	}

	/**
	 * Asks the store to use up the product with this SKU, so it can be bought again.
	 */
	public void consume(int sku) {
		consume(getProductIdForSku(sku));
	}

	public void consume(String productId) {
		if (TextUtils.isEmpty(productId)) {
			LogMgr.warn(TAG, "Consume requested without a product id");
			return;
		}
		int code = getStore().consume(productId);
		if (code == BillingStore.RESULT_OK || code == BillingStore.RESULT_ITEM_NOT_OWNED) {
			synchronized (this) {
				mOwned.remove(productId);
			}
		}
		LogMgr.info(TAG, String.format("Consume of [%s] answered %d", productId, code));
	}

	private synchronized void loadOwned() {
		if (mOwnedLoaded) {
			return;
		}
		mOwnedLoaded = true;
		BillingStore store = getStore();
		List<String> inapp = store.getOwnedProducts(BillingStore.TYPE_INAPP);
		List<String> subs = store.getOwnedProducts(BillingStore.TYPE_SUBS);
		if (inapp != null) {
			mOwned.addAll(inapp);
		}
		if (subs != null) {
			mOwned.addAll(subs);
		}
	}

	/**
	 * The store product id for a template SKU (see the class comment).
	 */
	public String getProductIdForSku(int sku) {
		App app = AppResource.getInstance().getApp();
		DataSourcePath path = (app == null) ? null : app.getProductIDDatasourcePath();
		if (path == null || !path.isValid() || TextUtils.isEmpty(path.getColumn())) {
			return String.valueOf(sku);
		}
		try {
			QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(path);
			QueryResults results = (queryMgr == null) ? null : queryMgr.getCurrentQueryResults();
			if (results == null) {
				return String.valueOf(sku);
			}
			String puk = queryMgr.getPuk();
			String key = String.valueOf(sku);
			int count = results.getCount();
			if (!TextUtils.isEmpty(puk)) {
				for (int i = 0; i < count; i++) {
					DataObject row = results.getRowAtIndex(i);
					if (row != null && key.equals(row.getObjectForKey(puk))) {
						return row.getObjectForKey(path.getColumn());
					}
				}
			}
			if (sku >= 0 && sku < count) {
				DataObject row = results.getRowAtIndex(sku);
				return (row == null) ? null : row.getObjectForKey(path.getColumn());
			}
		} catch (Exception e) {
			LogMgr.error(TAG, "Could not read the product table", e);
		}
		return null;
	}
}
