/*
 * Runs one shop session as Unity would: init, both inventory calls, a canceled purchase, a
 * purchase of an unknown item, a consume, and a copy to the clipboard, printing the results and
 * every log line to standard output.
 */
package jp.co.telvirex.billing;

import static jp.co.telvirex.billing.AndroidNativeBillingTest.sent;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;

import com.telvirex.copy.copylibrary.AndroidNativeCopy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start: Unity's part. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // Sends every log line, including the messages addressed to Unity, to standard output.
        ShadowLog.stream = System.out;
        // Adds gem, so both queried SKUs have details.
        AndroidNativeBillingTest.registerPlay().addProduct("gem", "¥480", "Gems", "50 gems");
        AndroidNativeBilling game = Robolectric.buildActivity(AndroidNativeBilling.class).setup().get();
        game.setDebug(true);
        game.init(AndroidNativeBillingTest.KEY, "Shop");
        sent("onInitResult");
        System.out.println("getItemInformation: " + game.getItemInformation("[\"coin\",\"gem\"]"));
        game.getItemInformationAsync("[\"coin\",\"gem\"]");
        sent("onGetItemInformationAsyncResult");
        game.itemPurchase("gem", "player-1");
        // Cancels the purchase screen, which reports -1005.
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // sword is a product the service does not know, so the purchase fails with no screen
        // opened.
        game.itemPurchase("sword", "player-1");
        game.consumeAsync("coin");
        new AndroidNativeCopy().setCopyText("Shop: 50 gems");
        System.out.println("Clipboard: " + game.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }
}
