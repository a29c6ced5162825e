/*
 * Static helpers over the app's LocalBroadcastManager, so broadcasts stay inside this process.
 * They also defer intents for paused activities and build the pay-success, add-collection and
 * purchase-switch intents.
 */
package com.bravano.vvportal.tools;

import android.content.*;
import android.support.v4.content.LocalBroadcastManager;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.VVPTokenActivity;

public class BroadcastTool {

    private static LocalBroadcastManager manager() {
        return LocalBroadcastManager.getInstance(MyApplication.instance);
    }

    public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager().registerReceiver(receiver, filter);
    }

    public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
        manager().unregisterReceiver(receiver);
    }

    public static void sendLocalBroadcast(Intent intent) {
        manager().sendBroadcast(intent);
    }

    /** Keeps the intent once while the activity is paused, for onResume to send again. */
    public static boolean sendLocalBroadcastDelay(VVPTokenActivity activity, Intent intent) {
        // A resumed activity handles the intent now.
        if (activity.resumed) {
            return false;
        }
        // Intent does not override equals, so contains only skips the very same object; two
        // separate intents with the same action are both queued.
        if (!activity.delayedIntents.contains(intent)) {
            activity.delayedIntents.add(intent);
        }
        return true;
    }

    public static void sendPaySuccessBroadcast(int id, int type) {
        // Type 1 sends the book action and any other type sends the series action; the id goes
        // under "bundle_key_item_id".
        sendLocalBroadcast(new Intent(type == 1 ? "action_book_pay_success" : "action_series_pay_success").putExtra("bundle_key_item_id", id));
    }

    public static void sendBookAddCollToDetail(int bookId) {
        sendLocalBroadcast(new Intent("action_book_add_coll").putExtra("bundle_key_item_id", bookId));
    }

    public static void personalSwitchToPurchase() {
        sendLocalBroadcast(new Intent("action_personal_switch_to_purchase"));
    }
}
