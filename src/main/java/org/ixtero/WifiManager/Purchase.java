package org.ixtero.WifiManager;

/** One purchase as the billing service reports it: 0 purchased, 1 cancelled, 2 refunded. */
public class Purchase {

	int purchaseState;

	public int getPurchaseState() {
		return purchaseState;
	}
}
