/*
 * Runs a one-shot billing query. start creates the helper and begins setup, a successful setup
 * queries the inventory with this object as listener, and either outcome ends in finish, which
 * disposes the helper and clears the field. A non-null helper means a query is running, so start
 * returns at once until finish has cleared it.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Asks the billing service, without a screen, for the purchases already made. A premium purchase
 * is stored, and "actionPurchaseRestored" tells the main screen to check again.
 */
public class RestorePurchase implements IabHelper.InventoryListener {

	private static final String PREMIUM_SKU = "prem";

	private final Context context;
	private IabHelper helper;

	public RestorePurchase(Context context) {
		this.context = context.getApplicationContext();
	}

	public void start() {
		if (helper != null) {
			return;
		}
		helper = new IabHelper(context, APList.buildKey());
		helper.startSetup(result -> {
			// Drops a setup callback that arrives after finish has already disposed the helper.
			if (helper == null) {
				return;
			}
			if (result.isSuccess()) {
				helper.queryInventoryAsync(false, null, this);
			} else {
				finish();
			}
		});
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		if (result.isSuccess()) {
			Purchase premium = inventory.getPurchase(PREMIUM_SKU);
			// Only purchase states 0 and 2 are stored and broadcast; any other state, or no
			// premium purchase, just ends the query.
			if (premium != null && (premium.getPurchaseState() == 0 || premium.getPurchaseState() == 2)) {
				APList.storePurchase(context, PREMIUM_SKU, premium.getPurchaseState());
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("actionPurchaseRestored"));
			}
		}
		finish();
	}

	private void finish() {
		if (helper != null) {
			helper.dispose();
			helper = null;
		}
	}
}
