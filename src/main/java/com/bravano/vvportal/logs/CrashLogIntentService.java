/*
 * Uploads the crash log from IntentService's worker thread. The file's bytes are posted to host +
 * "crashlog". The file is truncated only when the reply has result 0; otherwise it is kept for the
 * next attempt.
 */
package com.bravano.vvportal.logs;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.bravano.vvportal.worker.network.RequestWorker;
import com.google.gson.JsonParser;

import java.io.*;
import java.net.*;
import java.nio.file.Files;

public class CrashLogIntentService extends IntentService {

    public CrashLogIntentService() {
        super("CrashLogIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = LogTool.logFile();
        try {
            // A missing file also has length 0, so nothing is sent.
            if (file.length() == 0) {
                return;
            }
            URLConnection connection = new URL(RequestWorker.host + "crashlog").openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(Files.readAllBytes(file.toPath()));
            if (JsonParser.parseReader(new InputStreamReader(connection.getInputStream())).getAsJsonObject().get("result").getAsInt() == 0) {
                // A FileOutputStream opened without append truncates the file to zero bytes.
                new FileOutputStream(file).close();
            }
        } catch (IOException e) {
            // Connection or read failures are only logged, and the file keeps its content.
            Log.w("vvportal", "crash log not sent", e);
        }
    }
}
