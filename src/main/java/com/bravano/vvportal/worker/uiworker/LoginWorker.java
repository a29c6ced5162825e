/*
 * Sends the account and password to the login endpoint. On result 0 it stores the response as the
 * application's Member and broadcasts action_login_success; otherwise it shows login_fail on the
 * given activity.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.bravano.vvportal.*;
import com.bravano.vvportal.activity.VVPTokenActivity;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.google.gson.JsonObject;

public class LoginWorker {

    public static void login(VVPTokenActivity activity, String account, String password) {
        // Only onResponse is implemented, so a network error falls to FragPersonalListener's empty
        // default onError and shows no toast.
        RequestWorker.get("login", null, response -> {
            JsonObject answer = RequestWorker.parse(response);
            if (answer.get("result").getAsInt() == 0) {
                // The Member is parsed from the top-level answer, so id, type and token must be
                // top-level fields of the login response.
                MyApplication.instance.member = RequestWorker.gson.fromJson(answer, Member.class);
                sendLoginBroadcast();
            } else {
                activity.showToast(R.string.login_fail);
            }
        }, "account", account, "password", password);
    }

    public static void sendLoginBroadcast() {
        BroadcastTool.sendLocalBroadcast(new Intent("action_login_success"));
    }
}
