package com.bravano.vvportal.worker;

import android.content.Intent;
import android.net.Uri;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.*;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.google.gson.JsonObject;

public class QRCodeWorker {

    public static QRResult parseQRResult(String text, int memberId) {
        Uri uri = Uri.parse(text);
        // Any other scheme or host gives null, the same as a missing or non-numeric number
        // parameter below.
        if (!"vvp".equals(uri.getScheme()) || !"qr".equals(uri.getHost())) {
            return null;
        }
        QRResult qrResult = new QRResult();
        try {
            // getQueryParameter gives null for a missing parameter, and Integer.parseInt(null)
            // throws NumberFormatException, so a missing number also ends in the catch and returns
            // null.
            qrResult.openType = Integer.parseInt(uri.getQueryParameter("openType"));
            qrResult.itemId = Integer.parseInt(uri.getQueryParameter("itemId"));
            qrResult.companyId = Integer.parseInt(uri.getQueryParameter("companyId"));
        } catch (NumberFormatException e) {
            return null;
        }
        // These three may be null; a null code means nothing gets activated.
        qrResult.companyIdentifier = uri.getQueryParameter("companyIdentifier");
        qrResult.itemIdentifier = uri.getQueryParameter("itemIdentifier");
        qrResult.code = uri.getQueryParameter("code");
        qrResult.userId = memberId;
        return qrResult;
    }

    public static void qrActionWhetherActivate(QRResult qrResult) {
        // With no code, or an item DatabaseWorker already counts as bought, the activate request
        // is skipped and activateSuccess stays false.
        if (qrResult.code == null || DatabaseWorker.isBought(qrResult.userId, qrResult.itemId)) {
            qrActionWithItemExistCheck(qrResult, false);
            return;
        }
        RequestWorker.get("activate", null, response -> {
            JsonObject answer = RequestWorker.parse(response);
            int result = answer.get("result").getAsInt();
            // On success, activate_success goes out first, and the item lookup then sends the
            // success broadcast with the Book.
            if (result == 0) {
                BroadcastTool.sendLocalBroadcast(new Intent("activate_success"));
                qrActionWithItemExistCheck(qrResult, true);
                return;
            }
            // payStatus is set only when the server sends it; otherwise the field keeps whatever
            // value it had.
            if (answer.has("payStatus")) {
                qrResult.payStatus = answer.get("payStatus").getAsInt();
            }
            // Order on failure: activate_fail, then qr_worker_fail, then action_been_kick only for
            // result 1215.
            BroadcastTool.sendLocalBroadcast(new Intent("activate_fail").putExtra("bundle_key_api_result", result));
            sendFail(qrResult, result);
            if (result == 1215) {
                BroadcastTool.sendLocalBroadcast(new Intent("action_been_kick"));
            }
        }, "memberId", qrResult.userId, "token", MyApplication.instance.member.token, "itemId", qrResult.itemId, "code", qrResult.code);
    }

    public static void qrActionWithItemExistCheck(QRResult qrResult, boolean activateSuccess) {
        // Set before the request so both the success and the fail broadcast carry whether
        // activation happened.
        qrResult.activateSuccess = activateSuccess;
        RequestWorker.get("item", null, response -> {
            JsonObject answer = RequestWorker.parse(response);
            int result = answer.get("result").getAsInt();
            if (result == 0) {
                BroadcastTool.sendLocalBroadcast(new Intent("qr_worker_success").putExtra("bundle_key_qr_entity", qrResult)
                        .putExtra("bundle_key_qr_data", RequestWorker.gson.fromJson(answer.get("data"), Book.class)));
            } else {
                sendFail(qrResult, result);
            }
        }, "itemId", qrResult.itemId);
    }

    /**
     * bundle_key_qr_data holds an int result code here but a Book in qr_worker_success, so
     * receivers must read it according to the action.
     */
    private static void sendFail(QRResult qrResult, int result) {
        BroadcastTool.sendLocalBroadcast(new Intent("qr_worker_fail").putExtra("bundle_key_qr_entity", qrResult).putExtra("bundle_key_qr_data", result));
    }
}
