/*
 * Connects to Google Play's in-app billing service as a bound service and wraps its API 3 calls
 * for in-app items. startSetup binds and stores the service proxy in mService, which the query,
 * purchase and consume calls all read, so setup must have connected before any of them runs.
 * Purchase data comes either from getPurchases or from the purchase screen's activity result, and
 * verifiedPurchase checks each data string against the RSA public key before it becomes a
 * Purchase. A purchase flow keeps its request code and listener until handleActivityResult, fed
 * from the host activity's onActivityResult, matches and clears them.
 */
package jp.android.trivialdrive.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Google Play in-app billing, API 3, in-app items. */
public class IabHelper {
    /**
     * 0 and 3 are codes the service itself returns; the negative codes are produced by this class,
     * e.g. -1005 when the purchase screen ends with a result other than RESULT_OK.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Every service call passes version 3 and the type "inapp", so only in-app items are ever
     * queried, bought or consumed.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Only the application context is kept, so the helper does not hold on to the Activity or
     * other context passed in.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    private boolean mDebugLog;
    /**
     * Null until onServiceConnected runs, and set back to null on disconnect.
     */
    private IInAppBillingService mService;
    /**
     * Together with mPurchaseListener, this records the one outstanding purchase screen; a second
     * launch overwrites the first.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * The listener gets code 3 at once if nothing answers the bind intent. Otherwise it gets
     * isBillingSupported's code once the service connects: 0 with "Setup successful.", any other
     * code with the not-supported message. Each call binds with a new connection.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.asInterface(service);
                int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing is not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // setPackage makes the intent explicit to the com.android.vending package, which
        // bindService requires for service intents on current Android versions.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // A false return means no service matched the intent, so onServiceConnected will not fire
        // and this is the only report the listener gets.
        if (!mContext.bindService(bind, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Owned purchases whose signature verifies, and the details of skus. */
    public Inventory queryInventory(boolean querySkuDetails, List<String> skus) throws IabException {
        // Blocking, and throws IabException through check when either service call returns a
        // nonzero code; the exception's result carries that code.
        String packageName = mContext.getPackageName();
        Inventory inventory = new Inventory();
        Bundle owned = check(mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null));
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The two lists are parallel: entry i of each belongs to the same purchase. Purchases that
        // fail verification are skipped silently, and two purchases with the same productId leave
        // only the later one in the map.
        for (int i = 0; i < data.size(); i++) {
            Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
            if (purchase != null) inventory.purchases.put(purchase.productId, purchase);
        }
        if (querySkuDetails) {
            Bundle query = new Bundle();
            // Bundle stores string lists only as ArrayList, so the caller's List is copied into
            // one.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
            Bundle details = check(mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query));
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                // Each detail JSON becomes a raw Map keyed by its productId; only what
                // DETAILS_LIST holds is stored, so a requested SKU that the service leaves out
                // gets no entry.
                Map<?, ?> item = new Gson().fromJson(json, Map.class);
                inventory.skuDetails.put((String) item.get("productId"), item);
            }
        }
        logDebug("Owned: " + inventory.purchases.keySet());
        return inventory;
    }

    /** Runs off the calling thread; the listener runs on the calling thread. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, QueryInventoryFinishedListener listener) {
        // The Handler binds to the calling thread's Looper, so that thread must have one, as the
        // main thread does; both outcomes are posted back to it.
        Handler handler = new Handler(Looper.myLooper());
        new Thread(() -> {
            try {
                Inventory inventory = queryInventory(querySkuDetails, skus);
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                handler.post(() -> listener.onQueryInventoryFinished(result, inventory));
            } catch (IabException e) {
                // On failure the listener gets a null inventory and the result from check, which
                // carries the service's code.
                handler.post(() -> listener.onQueryInventoryFinished(e.getResult(), null));
            }
        }).start();
    }

    /**
     * If getBuyIntent answers with a nonzero code the listener is called at once with a null
     * purchase and nothing is stored. extraData is passed to the service as the developer payload.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
        int response = buy.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
            return;
        }
        PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
        // Stored before the screen starts so that handleActivityResult can match the result to
        // this listener.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        try {
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so that a later activity result with the same request code is not taken as
            // this purchase's.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * Returns false when the result is not for the pending purchase, leaving it to the host
     * activity. The listener is cleared before it is called, so each purchase is reported once.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // A missing RESPONSE_CODE extra counts as OK. Null data gives -1002, but the resultCode
        // check below comes first, so a cancel with null data reports -1005; RESULT_OK with null
        // data reports -1002 with "Problem purchasing item.".
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        Purchase purchase = null;
        IabResult result;
        if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            // Success needs a signature that verifies; otherwise the result is -1003 and the
            // purchase passed on is null.
            purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            result = purchase == null
                    ? new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.")
                    : new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Runs off the calling thread; the listener runs on the calling thread. */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        // As in queryInventoryAsync, the calling thread needs a Looper. The service's code is
        // passed on unchanged, and the message names the product, e.g. "Consumed coin".
        Handler handler = new Handler(Looper.myLooper());
        new Thread(() -> {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.purchaseToken);
            IabResult result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                    ? "Consumed " : "Error consuming ") + purchase.productId);
            handler.post(() -> listener.onConsumeFinished(purchase, result));
        }).start();
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so an answer without RESPONSE_CODE counts as OK.
     * The message is the same for both queryInventory calls.
     */
    private Bundle check(Bundle answer) throws IabException {
        int response = answer.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) throw new IabException(new IabResult(response, "Error refreshing inventory."));
        return answer;
    }

    /** Null when the signature does not verify against the public key. */
    private Purchase verifiedPurchase(String data, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            verifier.update(data.getBytes("UTF-8"));
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Purchase purchase = new Gson().fromJson(data, Purchase.class);
                // The signature is kept on the Purchase here because the purchase JSON does not
                // include it.
                purchase.signature = signature;
                return purchase;
            }
        } catch (Exception e) {
            logDebug(e.toString());
        }
        logDebug("Signature verification FAILED: " + data);
        return null;
    }

    /**
     * Logs under tag "IabHelper" only while debug logging is on; the billing test counts entries
     * under that tag.
     */
    private void logDebug(String message) {
        if (mDebugLog) Log.d(TAG, message);
    }
}
