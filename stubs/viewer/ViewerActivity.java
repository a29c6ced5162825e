/*
 * Stand-in for the book viewer, a separate reading engine: shows what it was asked to open and
 * sends "quit_viewer" when it quits.
 */
package viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

public class ViewerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(String.valueOf(getIntent().getExtras()));
        setContentView(text);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("quit_viewer"));
        super.onDestroy();
    }
}
