/*
 * Fetches a member's purchase list into the local buy table and runs Alipay payments. Each outcome
 * is reported through a local broadcast or a toast.
 */
package com.bravano.vvportal.alipay;

import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.bravano.vvportal.*;
import com.bravano.vvportal.activity.VVPTokenActivity;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.google.gson.JsonObject;

public class AlipayWorker {

    public static void getBuyList(int userId) {
        // Only result 0 replaces the saved list and then broadcasts "action_has_got_purchase"; any
        // other result keeps the old rows. The token comes from the logged-in member.
        RequestWorker.get("buylist", null, response -> {
            JsonObject answer = RequestWorker.parse(response);
            if (answer.get("result").getAsInt() == 0) {
                DatabaseWorker.saveBuyList(userId, answer.getAsJsonArray("data"));
                BroadcastTool.sendLocalBroadcast(new Intent("action_has_got_purchase"));
            }
        }, "memberId", userId, "token", MyApplication.instance.member.token);
    }

    public static void pay(VVPTokenActivity activity, int id, int type) {
        // Only resultStatus "9000" counts as success and sends the pay-success broadcast for the
        // item type; any other status, or a missing one, shows pay_fail.
        if ("9000".equals(new PayTask(activity).payV2("item_id=" + id + "&type=" + type, true).get("resultStatus"))) {
            BroadcastTool.sendPaySuccessBroadcast(id, type);
        } else {
            activity.showToast(R.string.pay_fail);
        }
    }
}
