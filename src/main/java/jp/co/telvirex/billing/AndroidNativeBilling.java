/*
 * Connects Unity to in-app billing through IabHelper and sends each outcome back as a JSON string
 * via UnitySendMessage to the game object named in init. Unity calls init first and can then query
 * item information, purchase items or consume them. While iabHelper is null, every method reports
 * an empty string instead of working. Results from the IabHelper listeners are shaped by
 * JsonSerialize and kept in the shared static resultJson, which each public method clears first.
 * Incoming item lists are JSON string arrays parsed by JsonDeserialize, and purchases complete
 * through onActivityResult.
 */
package jp.co.telvirex.billing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.android.trivialdrive.util.IabException;
import jp.android.trivialdrive.util.IabHelper;
import jp.android.trivialdrive.util.IabResult;
import jp.android.trivialdrive.util.Inventory;
import jp.android.trivialdrive.util.Purchase;

// Unity用Billingクラス
public class AndroidNativeBilling extends UnityPlayerActivity {

    // Unityのメソッドを指定
    private static final String INIT_UNITY_METHOD = "onInitResult";
    /**
     * These are the Unity-side method names; call passes them to UnitySendMessage so that each
     * result reaches its own handler.
     */
    private static final String ITEM_PURCHASE_UNITY_METHOD = "onItemPurchaseResult";
    private static final String CONSUME_ASYNC_UNITY_METHOD = "onConsumeAsyncResult";
    private static final String GET_ITEM_INFORMATION_ASYNC_UNITY_METHOD = "onGetItemInformationAsyncResult";

    /**
     * Null until init stores the receiving game object's name, and static, so every instance sends
     * to the same object.
     */
    private static String GAME_OBJECT  = null;

    // ログ表示用
    private final static String IABTAG = "IAB";

    private IabHelper iabHelper;
    /**
     * Filled only by getInventory, and read by consumeAsync straight after a successful query.
     */
    private Inventory mInventory;
    /**
     * Shared by all methods and listeners, so an asynchronous callback can overwrite a value
     * another call is still building.
     */
    private static String resultJson;

    // デバッグログの出力を切り替える
    private static boolean isDebug = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the target game object, then either reports at once or creates the helper and starts
     * its setup. The setup listener sends the serialized IabResult to onInitResult whether setup
     * succeeds or fails.
     */
    public void init(String mBase64EncodedPublicKey,String gameObject) {

        resultJson = "";
        GAME_OBJECT = gameObject;

        // 二重初期化の防止
        if (iabHelper != null) {
            // A repeated init keeps the existing helper and key, updates only the game object
            // name, and reports an empty string.
            Log.d(IABTAG, "IabHelper is existed");
            call(INIT_UNITY_METHOD,resultJson);
        } else {
            iabHelper = new IabHelper(this, mBase64EncodedPublicKey);
            iabHelper.enableDebugLogging(isDebug);

            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    // Serialized before the null check, so even the early return still carries the
                    // setup result.
                    resultJson = JsonSerialize(result, null, null);

                    // IabHelperが存在しない
                    if (iabHelper == null) {
                        Log.d(IABTAG, "IabHelper is null");
                        call(INIT_UNITY_METHOD,resultJson);
                        return;
                    }

                    // セットアップに失敗時の共通の処理
                    if (!result.isSuccess()) {
                        Log.d(IABTAG, "Setup failure");
                        call(INIT_UNITY_METHOD,resultJson);
                    } else {
                        Log.d(IABTAG, "Setup success");
                        call(INIT_UNITY_METHOD,resultJson);
                    }

                }
            });
        }
    }


    // アイテム情報取得コールバックを登録する非同期メソッド
    public void getItemInformationAsync(String itemList) {

        resultJson = "";

        // Expects a JSON array of SKU strings; for example, ["a","b"] becomes a two-element list.
        final ArrayList<String> mItemList = JsonDeserialize(itemList);

        // コールバック メソッド
        final IabHelper.QueryInventoryFinishedListener mGetInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                resultJson = JsonSerialize(result, inventory, null);

                // IabHelperが存在しない
                if (iabHelper == null) {
                    Log.d(IABTAG, "IabHelper is null");
                    call(GET_ITEM_INFORMATION_ASYNC_UNITY_METHOD, resultJson);
                    return;
                }

                if (result.isFailure()) {
                    Log.d(IABTAG, "Purchased items of acquisition failure");
                    call(GET_ITEM_INFORMATION_ASYNC_UNITY_METHOD, resultJson);
                    return;
                } else {
                    Log.d(IABTAG, "success of queryInventory");
                    call(GET_ITEM_INFORMATION_ASYNC_UNITY_METHOD, resultJson);
                }
            }
        };

        // Without a helper, Unity receives the empty string that was set above.
        if (iabHelper == null) {
            Log.d(IABTAG, "IabHelper is null");
            call(GET_ITEM_INFORMATION_ASYNC_UNITY_METHOD,resultJson);
        } else {
            // 非同期でAndroidが保持しているアイテムを取得
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread. The flag and list ask IabHelper to include details
                    // for the listed SKUs, and the listener later sends result and inventory to
                    // Unity.
                    iabHelper.queryInventoryAsync(true, mItemList, mGetInventoryListener);
                }
            });
        }
    }

    // アイテム情報取得
    public String getItemInformation(String itemList) {
            // Synchronous variant that blocks the calling thread and returns JSON holding only an
            // inventory key. If the query throws, it returns the empty string.
            resultJson = "";

            Inventory inventory = null;
            ArrayList<String> mItemList = JsonDeserialize(itemList);

            if (iabHelper == null) {
                Log.d(IABTAG, "IabHelper is null");
                return resultJson;
            }

            // 同期でAndroidが保持しているアイテムを取得
            try {
                inventory = iabHelper.queryInventory(true, mItemList);
                resultJson = JsonSerialize(null, inventory, null);

                // 購入済みアイテムをログに出力
                for (int i = 0; mItemList.size() > i; i++) {
                    Purchase purchase = inventory.getPurchase(mItemList.get(i));
                    if (purchase != null) {
                        Log.d(IABTAG, purchase.getOrderId() + ":Products Purchased");
                    }
                }
                Log.d(IABTAG, "Purchased items confirmation success");

                // Any NullPointerException raised after serialization still leads to the final
                // return of the JSON already built.
                return resultJson;

            } catch (IabException e) {
                Log.d(IABTAG, "Purchased items confirmation failure");
            } catch (NullPointerException e) {
                Log.d(IABTAG, "error occurred in IabHelper");
            }

        return resultJson;
    }


    // アイテム購入処理
    public void itemPurchase(final String productID, final String uniqueChara) {

        // Unlike the other methods, failures here are reported through the listener or the catch
        // below, and all listener branches send the same serialized result and purchase.
        resultJson = "";

        if (iabHelper == null) {
            Log.d(IABTAG, "IabHelper is null");
            call(ITEM_PURCHASE_UNITY_METHOD, resultJson);
            return;
        }

        final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                resultJson = JsonSerialize(result, null, purchase);

                // -1005: ユーザーによるキャンセル
                if (IabHelper.IABHELPER_USER_CANCELLED == result.getResponse()) {
                    Log.d(IABTAG, "Purchase canceled");
                    call(ITEM_PURCHASE_UNITY_METHOD, resultJson);
                    return;
                }

                if (result.isFailure()) {
                    Log.d(IABTAG, "Item purchase failure");
                    Log.d(IABTAG, result.getMessage());
                    call(ITEM_PURCHASE_UNITY_METHOD, resultJson);
                    return;
                } else {
                    // 購入成功
                    call(ITEM_PURCHASE_UNITY_METHOD, resultJson);
                }
            }
        };
        try {
            // uniqueChara goes in as the extra data argument. Request code 10001 comes back to
            // onActivityResult, where handleActivityResult delivers the purchase to the listener.
            iabHelper.launchPurchaseFlow(this, productID, 10001, mPurchaseFinishedListener, uniqueChara);

        } catch (NullPointerException e) {
            Log.d(IABTAG, "error occurred in IabHelper");
            call(ITEM_PURCHASE_UNITY_METHOD, resultJson);
        }

    }


    // 未購入アイテムの処理（コンテンツ内部的消費）
    public void consumeAsync(final String mProductID) {

        // Consumes one owned SKU in two steps: a synchronous inventory query for just that SKU,
        // then an asynchronous consume on the UI thread.
        resultJson = "";

        List<String> additionalSkuList = Collections.singletonList(mProductID);

        // 消費コールバック
        final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(Purchase purchase, IabResult result) {

                // 消費することによって消費済み状態に変更しリストアされなくなる。

                resultJson = JsonSerialize(result, null, purchase);

                if (iabHelper == null) {
                    Log.d(IABTAG, "IabHelper is null");
                    call(CONSUME_ASYNC_UNITY_METHOD, resultJson);
                    return;
                }

                if (result.isFailure()) {
                    Log.d(IABTAG, "consume failure");
                    call(CONSUME_ASYNC_UNITY_METHOD, resultJson);
                } else {
                    Log.d(IABTAG, "consume success");
                    call(CONSUME_ASYNC_UNITY_METHOD, resultJson);
                }
            }
        };

        if (iabHelper == null) {
            Log.d(IABTAG, "IabHelper is null");
            call(CONSUME_ASYNC_UNITY_METHOD, resultJson);
        } else if (!getInventory(additionalSkuList)) {
            Log.d(IABTAG, "Not Inventory");
            call(CONSUME_ASYNC_UNITY_METHOD,resultJson);
        } else {
            final Purchase purchase = mInventory.getPurchase(mProductID);
            // すでにインベントリにアイテムが存在しない
            if (purchase == null) {
                // The SKU is not owned, so the JSON holds only the inventory key and no consume is
                // attempted.
                resultJson = JsonSerialize(null, mInventory, purchase);
                Log.d(IABTAG, "item is already in use");
                call(CONSUME_ASYNC_UNITY_METHOD, resultJson);
            } else {
                // 非同期でそのアイテムを消費
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    }
                });
            }
        }
    }

    /**
     * Takes effect only for a helper created by a later init, because debug logging is set once,
     * at creation.
     */
    public void setDebug(boolean debug) {
        isDebug = debug;
    }


    // 同期でインベントリを取得し、成否を返す
    private Boolean getInventory(List<String> additionalSkuList) {
        boolean result = true;
        try {

            mInventory = iabHelper.queryInventory(true, additionalSkuList);

        } catch (IabException e) {
            result = false;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // handleActivityResult returns true when the helper took the result for a pending
        // purchase; otherwise the result is only logged.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(IABTAG, "onActivityResult");
        } else {
            Log.d(IABTAG, "onActivityResult handled by IABUtil.");
        }
        if (data != null) {
            data.getExtras();
        }
    }

    /**
     * Builds one object from whichever arguments are non-null, in the order result, inventory,
     * purchase. Only the first key opens with a brace. For example, a result and a purchase give
     * {"result":{...},"purchase":{...}}, each value serialized by Gson from the object's fields.
     */
    private String JsonSerialize(IabResult myResult, Inventory myInventory, Purchase myPurchase) {
        Gson gson = new Gson();
        StringBuilder joinJson = new StringBuilder();
        if (myResult != null) {
            joinJson.append("{\"result\":");
            joinJson.append(gson.toJson(myResult));
        }

        if (myInventory != null) {
            if (joinJson.length() != 0) {
                joinJson.append(",\"inventory\":");
            } else {
                joinJson.append("{\"inventory\":");
            }
            joinJson.append(gson.toJson(myInventory));
        }

        if (myPurchase != null) {
            if (joinJson.length() != 0) {
                joinJson.append(",\"purchase\":");
            } else {
                joinJson.append("{\"purchase\":");
            }
            joinJson.append(gson.toJson(myPurchase));
        }
        joinJson.append("}");
        return joinJson.toString();
    }


    /**
     * Gson parses the List<String> type into an ArrayList by default, which is returned here as a
     * raw type.
     */
    private ArrayList JsonDeserialize(String str) {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<String>>(){}.getType();
        return gson.fromJson(str, listType);
    }

    @JavascriptInterface
    private void call(String method, String str){
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, str);
    }
}
