/*
 * Runs AndroidNativeBilling under Robolectric against PlayBillingStandIn, bound through the same
 * intent that IabHelper sends, and reads what Unity would receive from the log lines that the
 * UnityPlayer stub writes. KEY verifies no signature, so any purchase is refused. The tests cover
 * init, inventory queries, purchases, consuming, calls made before init, and debug logging.
 */
package jp.co.telvirex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativeBillingTest {
    /** Not a key: no signature verifies against it. */
    static final String KEY = "bm90IGEga2V5";
    /**
     * Only coin has details, because registerPlay adds only that product; purchases is empty
     * because no signature verifies against KEY.
     */
    static final String INVENTORY = "{\"skuDetails\":{\"coin\":{\"productId\":\"coin\",\"price\":\"¥120\","
            + "\"title\":\"Coins\",\"description\":\"100 coins\"}},\"purchases\":{}}";
    /**
     * Token t1 is the key under which addPurchase files this purchase.
     */
    static final String DATA = "{\"productId\":\"coin\",\"purchaseToken\":\"t1\"}";

    private AndroidNativeBilling billing;

    /**
     * Registers the service for the exact bind intent that IabHelper builds, so bindService
     * connects to it; the instance is returned so that a test can add purchases to it.
     */
    static PlayBillingStandIn registerPlay() {
        Application app = RuntimeEnvironment.getApplication();
        PlayBillingStandIn play = new PlayBillingStandIn(app);
        play.addProduct("coin", "¥120", "Coins", "100 coins");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), play);
        return play;
    }

    /** What Unity received for method, waiting (bounded) for at least one. */
    static List<String> sent(String method) throws InterruptedException {
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < 200 && messages.isEmpty(); i++) {
            Thread.sleep(i);
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                String[] parts = item.msg.split(": ", 2);
                if (parts[0].endsWith("." + method)) messages.add(parts[1]);
            }
        }
        return messages;
    }

    @Before
    public void setUp() {
        registerPlay();
        billing = Robolectric.buildActivity(AndroidNativeBilling.class).setup().get();
        billing.setDebug(false);
    }

    private void init() throws Exception {
        // Waits for the init result so that later calls run after setup has finished.
        billing.init(KEY, "Game");
        sent("onInitResult");
    }

    @Test
    public void initSetsUpOnceAndReportsTheResult() throws Exception {
        init();
        billing.init(KEY, "Game");
        List<String> results = sent("onInitResult");
        // The first init reports the setup result; the second sends an empty message.
        assertEquals("{\"result\":{\"response\":0,\"message\":\"Setup successful.\"}}", results.get(0));
        assertEquals("", results.get(1));
    }

    @Test
    public void getItemInformationAsyncSendsResultAndInventory() throws Exception {
        init();
        // gem is asked for but has no details, so the inventory matches INVENTORY with coin alone.
        billing.getItemInformationAsync("[\"coin\",\"gem\"]");
        assertEquals("{\"result\":{\"response\":0,\"message\":\"Inventory refresh successful.\"},\"inventory\":"
                + INVENTORY + "}", sent("onGetItemInformationAsyncResult").get(0));
    }

    @Test
    public void getItemInformationLeavesOutPurchasesWithRefusedSignature() throws Exception {
        // The purchase is owned, but its signature does not verify under KEY, so the inventory
        // shows no purchases.
        registerPlay().addPurchase(DATA, "c2lnbmVk");
        init();
        assertEquals("{\"inventory\":" + INVENTORY + "}", billing.getItemInformation("[\"coin\"]"));
    }

    @Test
    public void itemPurchaseOpensPurchaseScreenAndReportsCancel() throws Exception {
        init();
        billing.itemPurchase("coin", "chara-1");
        IntentForResult screen = shadowOf(billing).getNextStartedActivityForResult();
        // The developer payload "chara-1" reaches the purchase screen's intent through
        // getBuyIntent.
        assertEquals(10001, screen.requestCode);
        assertEquals("chara-1", screen.intent.getStringExtra("DEVELOPER_PAYLOAD"));
        shadowOf(billing).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals("{\"result\":{\"response\":-1005,\"message\":\"User canceled.\"}}", sent("onItemPurchaseResult").get(0));
    }

    @Test
    public void itemPurchaseReportsUnknownItemAndRefusedSignature() throws Exception {
        init();
        // gem is unknown, so getBuyIntent answers 4 and the failure is reported at once; coin then
        // opens the screen, and RESULT_OK with a refused signature gives -1003.
        billing.itemPurchase("gem", "chara-1");
        billing.itemPurchase("coin", "chara-1");
        shadowOf(billing).receiveResult(shadowOf(billing).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", DATA).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk"));
        List<String> results = sent("onItemPurchaseResult");
        assertEquals("{\"result\":{\"response\":4,\"message\":\"Unable to buy item gem\"}}", results.get(0));
        assertEquals("{\"result\":{\"response\":-1003,\"message\":\"Signature verification failed.\"}}", results.get(1));
    }

    @Test
    public void consumeAsyncSendsInventoryWhenItemIsNotOwned() throws Exception {
        init();
        // coin is not owned here; the message carries only the inventory.
        billing.consumeAsync("coin");
        assertEquals("{\"inventory\":" + INVENTORY + "}", sent("onConsumeAsyncResult").get(0));
    }

    @Test
    public void callsBeforeInitSendEmptyResults() throws Exception {
        // Before init the synchronous call returns an empty string, and each async call sends one.
        assertEquals("", billing.getItemInformation("[\"coin\"]"));
        billing.getItemInformationAsync("[\"coin\"]");
        billing.itemPurchase("coin", "chara-1");
        billing.consumeAsync("coin");
        assertEquals("", sent("onGetItemInformationAsyncResult").get(0));
        assertEquals("", sent("onItemPurchaseResult").get(0));
        assertEquals("", sent("onConsumeAsyncResult").get(0));
    }

    @Test
    public void setDebugSwitchesLoggingOfHelpersCreatedAfterwards() throws Exception {
        init();
        // setUp turned debug off, so the helper logged nothing under "IabHelper".
        assertTrue(ShadowLog.getLogsForTag("IabHelper").isEmpty());
        // A new activity with debug on gives a helper whose log lines appear.
        billing = Robolectric.buildActivity(AndroidNativeBilling.class).setup().get();
        billing.setDebug(true);
        init();
        assertTrue(ShadowLog.getLogsForTag("IabHelper").size() > 0);
    }
}
