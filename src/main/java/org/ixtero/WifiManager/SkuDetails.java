/*
 * Holds one product record parsed from a JSON string, keeping the raw text for toString.
 */
package org.ixtero.WifiManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    /**
     * Given by the caller and kept apart from productId read out of the JSON; the two are not
     * compared.
     */
    String sku;
    String json;
    String productId;
    String type;
    String price;
    String title;
    String description;
    /**
     * optString gives an empty string for missing keys; malformed JSON throws JSONException.
     */
    public SkuDetails(String sku, String json) throws JSONException {
        this.sku = sku;
        this.json = json;
        JSONObject skuDetails = new JSONObject(this.json);
        this.productId = skuDetails.optString("productId");
        this.type = skuDetails.optString("type");
        this.price = skuDetails.optString("price");
        this.title = skuDetails.optString("title");
        this.description = skuDetails.optString("description");
    }
    public String getProductId() {
        return this.productId;
    }
    public String getPrice() {
        return this.price;
    }
    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
