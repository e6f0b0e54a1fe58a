// Stand-in for Google Play's in-app billing service (not Google Play): it answers from the product
// list that its caller gives and owns nothing, unless a test adds a purchase. It answers unpaid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingStandIn extends Binder implements IInAppBillingService {
    private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> details = new LinkedHashMap<>();
    // Owned purchases, by token.
    private final Map<String, String> purchaseData = new LinkedHashMap<>(), signatures = new LinkedHashMap<>();

    public PlayBillingStandIn(Context context) {
        this.context = context;
        attachInterface(this, DESCRIPTOR);
    }

    public void addProduct(String sku, String price, String title, String description) {
        JsonObject item = new JsonObject();
        item.addProperty("productId", sku);
        item.addProperty("price", price);
        item.addProperty("title", title);
        item.addProperty("description", description);
        details.put(sku, item.toString());
    }

    /** For a test's own call only: the data and signature are the test's. */
    public void addPurchase(String data, String signature) {
        String token = new Gson().fromJson(data, JsonObject.class).get("purchaseToken").getAsString();
        purchaseData.put(token, data);
        signatures.put(token, signature);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * Only the type is checked here; apiVersion and packageName are ignored, whereas Google Play
     * also answers according to the API version asked for.
     */
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> list = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (details.containsKey(sku)) list.add(details.get(sku));
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("DETAILS_LIST", list);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!details.containsKey(sku)) return answer(ITEM_UNAVAILABLE);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("ITEM_ID", sku).putExtra("DEVELOPER_PAYLOAD", developerPayload);
        Bundle answer = answer(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /**
     * continuationToken is ignored, and the answer has no INAPP_PURCHASE_ITEM_LIST or
     * INAPP_CONTINUATION_TOKEN, both of which Google Play's answer can carry.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = answer(OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchaseData.values()));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures.values()));
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        purchaseData.remove(purchaseToken);
        return signatures.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private static Bundle answer(int response) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", response);
        return answer;
    }
}
