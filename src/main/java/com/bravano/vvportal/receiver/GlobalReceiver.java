/*
 * On every broadcast it receives, starts the crash log upload when RequestWorker.getWifiStatus()
 * returns 2; any other value does nothing.
 */
package com.bravano.vvportal.receiver;

import android.content.*;

import com.bravano.vvportal.logs.CrashLogIntentService;
import com.bravano.vvportal.worker.network.RequestWorker;

public class GlobalReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (RequestWorker.getWifiStatus() == 2) {
            context.startService(new Intent(context, CrashLogIntentService.class));
        }
    }
}
