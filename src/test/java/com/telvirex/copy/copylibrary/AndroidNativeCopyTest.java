/*
 * Checks that AndroidNativeCopy, called from a thread other than the main one, puts "score 100" on
 * the clipboard as plain text, and that the null and empty texts passed after it leave that clip
 * in place.
 */
package com.telvirex.copy.copylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.os.Looper;

import jp.co.telvirex.billing.AndroidNativeBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativeCopyTest {
    @Test
    public void setCopyTextPutsPlainTextOnClipboardAndIgnoresEmptyText() throws Exception {
        AndroidNativeBilling game = Robolectric.buildActivity(AndroidNativeBilling.class).setup().get();
        AndroidNativeCopy copy = new AndroidNativeCopy();
        Thread unity = new Thread(() -> {
            copy.setCopyText("score 100");
            copy.setCopyText(null);
            copy.setCopyText("");
        });
        unity.start();
        unity.join();
        // Runs whatever was posted to the main looper, so clipboard work handed to the main thread
        // is done before the clip is read.
        shadowOf(Looper.getMainLooper()).idle();
        ClipData clip = game.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("score 100", clip.getItemAt(0).getText());
        assertTrue(clip.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN));
    }
}
