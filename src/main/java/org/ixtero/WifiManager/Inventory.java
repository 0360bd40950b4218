package org.ixtero.WifiManager;

import java.util.HashMap;
import java.util.Map;

/** What the billing service told about the products: their details and the purchases made. */
public class Inventory {

	private final Map<String, SkuDetails> skuMap = new HashMap<>();
	private final Map<String, Purchase> purchaseMap = new HashMap<>();

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	void addSkuDetails(SkuDetails details) {
		skuMap.put(details.getProductId(), details);
	}

	void addPurchase(Purchase purchase) {
		purchaseMap.put(purchase.sku, purchase);
	}
}
