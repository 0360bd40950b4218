package org.ixtero.WifiManager;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase as the billing service reports it: 0 purchased, 1 cancelled, 2 refunded. */
public class Purchase {

	final String sku;
	int purchaseState;

	/** Parses the purchase data (JSON) the billing service signed. */
	Purchase(String json) throws JSONException {
		JSONObject data = new JSONObject(json);
		sku = data.getString("productId");
		purchaseState = data.getInt("purchaseState");
	}

	public int getPurchaseState() {
		return purchaseState;
	}
}
