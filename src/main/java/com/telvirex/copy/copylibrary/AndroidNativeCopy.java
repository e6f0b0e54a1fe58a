/*
 * Copies a non-empty string from Unity to the Android clipboard as plain text. The activity is
 * read from UnityPlayer once, when the class is loaded. setCopyText then posts the clipboard write
 * to that activity's UI thread, so the copy happens after the call has returned.
 */
package com.telvirex.copy.copylibrary;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;

import com.unity3d.player.UnityPlayer;

//Unityクラス
public class AndroidNativeCopy {
    //ここでcontextを取得する
    private static Activity mActivity = UnityPlayer.currentActivity;

    String copyText;
    public void setCopyText(String text) {

        // The Runnable below copies this call's own argument, not the field.
        this.copyText = text;

        // Null and empty strings leave the clipboard unchanged, though the field above is still
        // overwritten.
        if (text == null || text.equals("")) {
            /**
            * Do nothing.
            */
        } else {
            //来た文字列を適応させる
            mActivity.runOnUiThread(new Runnable(){
                public void run(){
                    //来た文字列(text)をClip型にする
                    ClipData.Item item = new ClipData.Item(text);
                    String[] mimeType = new String[1];
                    mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;

                    // The clip carries the label "text_data" and a single plain-text MIME type,
                    // and its only item holds the string.
                    ClipData cd = new ClipData(new ClipDescription("text_data", mimeType),
                            item);

                    ClipboardManager cm = (ClipboardManager)mActivity.getSystemService(mActivity.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(cd);
                }});
        }
    }
}
