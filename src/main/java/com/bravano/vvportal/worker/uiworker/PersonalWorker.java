/*
 * Fetches and handles the member's messages. getMessage sends the message request with the
 * caller's listener. parseGetMessage takes such a response body: on success it saves the messages
 * locally and broadcasts them; otherwise it broadcasts a failure, preceded by action_been_kick for
 * result 1215 when checkKickFlag is set. FragPersonalListener is also the callback type
 * RequestWorker.get uses.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.google.gson.*;

import java.util.ArrayList;

public class PersonalWorker {

    /**
     * Only onResponse must be implemented, so a lambda fits; network errors are ignored unless
     * onError is overridden.
     */
    public interface FragPersonalListener {
        void onResponse(String response);

        default void onError() {
        }
    }

    public static void getMessage(boolean whetherCheck, int memberId, String tag, FragPersonalListener listener) {
        // whetherCheck is sent as check=true or check=false through String.valueOf.
        RequestWorker.get("message", tag, listener, "memberId", memberId, "token", MyApplication.instance.member.token, "check", whetherCheck);
    }

    public static void parseGetMessage(String response, int fragType, boolean checkKickFlag, int memberId, int memberType) {
        JsonObject answer = RequestWorker.parse(response);
        int result = answer.get("result").getAsInt();
        if (result == 0) {
            ArrayList<Message> messages = new ArrayList<>();
            // Result 0 expects a data array; each element becomes one Message in server order.
            for (JsonElement e : answer.getAsJsonArray("data")) {
                messages.add(Message.fromJson(e));
            }
            // Saved before the broadcast goes out, so the database already holds these messages
            // when receivers run.
            DatabaseWorker.saveMessages(memberId, messages);
            BroadcastTool.sendLocalBroadcast(new Intent("action_worker_personal_message_message_success").putExtra("key_worker_data", messages));
        } else {
            // Without checkKickFlag, a 1215 result sends only the generic fail broadcast.
            if (result == 1215 && checkKickFlag) {
                BroadcastTool.sendLocalBroadcast(new Intent("action_been_kick"));
            }
            BroadcastTool.sendLocalBroadcast(new Intent("action_worker_personal_message_message_fail"));
        }
    }
}
