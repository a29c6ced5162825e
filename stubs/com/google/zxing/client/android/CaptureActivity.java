/*
 * Stand-in for the barcode scanner, whose camera can't be had here: the text entered stands in for
 * the code, returned in "data" with result 1 for a vvp text, 2 for an http(s) URL, else 3.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText text = new EditText(this);
        text.setSingleLine();
        text.setOnEditorActionListener((v, actionId, event) -> {
            String data = v.getText().toString();
            setResult(data.startsWith("vvp:") ? 1 : data.matches("https?://.+") ? 2 : 3, new Intent().putExtra("data", data));
            finish();
            return true;
        });
        setContentView(text);
    }
}
