package jp.android.trivialdrive.util;

import java.util.HashMap;
import java.util.Map;

/** Item details (productId, price, title, description) and owned purchases, by SKU. */
public class Inventory {
    final Map<String, Map<?, ?>> skuDetails = new HashMap<>();
    final Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
