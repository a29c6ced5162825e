/*
 * Retained, viewless fragment that answers "action_per_get_msg" by reading the member's messages
 * from the database and broadcasting them as "action_per_return_msg". It also holds one pending QR
 * intent.
 */
package com.bravano.vvportal.fragment.data;

import android.app.Fragment;
import android.content.*;
import android.os.Bundle;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.tools.BroadcastTool;

public class DataFragment extends Fragment {
    private Intent qrIntent;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The scroll flag is copied from the request to the reply and defaults to false.
            BroadcastTool.sendLocalBroadcast(new Intent("action_per_return_msg")
                    .putExtra("key_data_frag_data", DatabaseWorker.getMessages(MyApplication.instance.memberId()))
                    .putExtra("bundle_key_whether_scroll_rv", intent.getBooleanExtra("bundle_key_whether_scroll_rv", false)));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance survives activity recreation, so the receiver registration and
        // qrIntent persist; onCreate and onDestroy run once per retained life.
        setRetainInstance(true);
        BroadcastTool.registerLocalReceiver(receiver, new IntentFilter("action_per_get_msg"));
    }

    @Override
    public void onDestroy() {
        BroadcastTool.unregisterLocalReceiver(receiver);
        super.onDestroy();
    }

    public Intent getQRIntent() {
        return qrIntent;
    }

    public void putQRIntent(Intent intent) {
        qrIntent = intent;
    }
}
