/*
 * Sends GETs to the portal host. get turns alternating name/value arguments into query parameters,
 * wraps the listener in a Volley StringRequest with caching off, and adds it under an optional tag
 * to the application's request queue. parse turns a response body into a JsonObject. The network
 * helpers read the active connection through ConnectivityManager.
 */
package com.bravano.vvportal.worker.network;

import android.content.Context;
import android.net.*;

import com.android.volley.toolbox.StringRequest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;
import com.google.gson.*;

public class RequestWorker {
    /**
     * Not final: BookStoreActivityTest points it at its local server. Paths are appended directly,
     * so the value must end with a slash.
     */
    public static String host = "http://127.0.0.1:8080/";

    public static final Gson gson = new Gson();

    /** 0 no network, 1 mobile, 2 Wi-Fi. */
    public static int getWifiStatus() {
        NetworkInfo info = ((ConnectivityManager) MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no active network, which counts as 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
    }

    public static boolean networkIsAvailable() {
        return getWifiStatus() != 0;
    }

    /**
     * A null listener is replaced by a no-op one, because get evaluates listener::onResponse, and
     * a method reference on null throws NullPointerException.
     */
    public static void readMessage(String tag, int msgId, PersonalWorker.FragPersonalListener listener) {
        get("read", tag, listener != null ? listener : response -> { }, "memberId", MyApplication.instance.member.id, "token", MyApplication.instance.member.token, "msgId", msgId);
    }

    public static void get(String path, String tag, PersonalWorker.FragPersonalListener listener, Object... params) {
        Uri.Builder uri = Uri.parse(host + path).buildUpon();
        // params must have an even length with String names at even indexes; an odd count throws
        // ArrayIndexOutOfBoundsException. For example, ("memberId", 1, "check", true) gives
        // ?memberId=1&check=true, and a null value becomes the text "null".
        for (int i = 0; i < params.length; i += 2) {
            uri.appendQueryParameter((String) params[i], String.valueOf(params[i + 1]));
        }
        StringRequest request = new StringRequest(uri.toString(), listener::onResponse, error -> listener.onError());
        request.setShouldCache(false);
        request.setTag(tag);
        MyApplication.instance.mRequestQueue.add(request);
    }

    public static JsonObject parse(String response) {
        return JsonParser.parseString(response).getAsJsonObject();
    }
}
