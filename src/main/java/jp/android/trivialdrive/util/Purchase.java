package jp.android.trivialdrive.util;

/** A purchase, read from Google Play's purchase data JSON, with its signature. */
public class Purchase {
    String orderId;
    String productId;
    long purchaseTime;
    int purchaseState;
    String developerPayload;
    String purchaseToken;
    String signature;

    public String getOrderId() {
        return orderId;
    }
}
