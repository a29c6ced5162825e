/*
 * Store screen that hosts MessageFragment under a header with the unread count and the purchased
 * item names. A local receiver refreshes the header on message-count and purchase broadcasts.
 * While the activity is paused, each broadcast is queued, and onResume sends it again. A switch to
 * purchases sets curFakePage to 1 and requests the buy list. Its "action_has_got_purchase" reply
 * comes back through the same receiver and redraws the names.
 */
package com.bravano.vvportal.activity;

import android.content.*;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.*;
import com.bravano.vvportal.alipay.AlipayWorker;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.QRResult;
import com.bravano.vvportal.fragment.MessageFragment;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;

public class BookStoreActivity extends VVPBookshelfActivity {

    {
        actType = 1;
    }

    private TextView msgCount;
    private TextView purchases;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Returns true only when the activity is not resumed; the intent is then queued and
            // handled later, once resumed is true.
            if (BroadcastTool.sendLocalBroadcastDelay(BookStoreActivity.this, intent)) {
                return;
            }
            if (intent.getAction().equals("action_personal_switch_to_purchase")) {
                curFakePage = 1;
                // Requires a logged-in member, because member.id is read directly here and
                // getBuyList also reads member.token.
                AlipayWorker.getBuyList(MyApplication.instance.member.id);
            }
            showCountAndPage();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_store);
        msgCount = findViewById(R.id.msg_count);
        purchases = findViewById(R.id.purchases);
        findViewById(R.id.scan).setOnClickListener(v -> startScan());
        findViewById(R.id.login).setOnClickListener(v -> showLoginDialog());
        // Runs only on a fresh start; after recreation the fragment manager restores the existing
        // MessageFragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.container, MessageFragment.newInstance()).commit();
        }
        IntentFilter filter = new IntentFilter("action_get_msg_count");
        filter.addAction("action_decrease_msg_count");
        filter.addAction("action_personal_switch_to_purchase");
        filter.addAction("action_has_got_purchase");
        // The receiver is registered in onCreate and removed in onDestroy, so broadcasts still
        // arrive while the activity is stopped and are deferred by the resumed check.
        BroadcastTool.registerLocalReceiver(receiver, filter);
        showCountAndPage();
    }

    @Override
    protected void onDestroy() {
        BroadcastTool.unregisterLocalReceiver(receiver);
        super.onDestroy();
    }

    private void showCountAndPage() {
        msgCount.setText(getString(R.string.unread_count, DatabaseWorker.getUnreadCount(MyApplication.instance.memberId())));
        // The purchase list is visible only on fake page 1; its text is the saved buy names, one
        // per line.
        purchases.setVisibility(curFakePage == 1 ? View.VISIBLE : View.GONE);
        purchases.setText(DatabaseWorker.getBuyNames(MyApplication.instance.memberId()));
    }

    public void qrAddShelf(QRResult qrResult) {
        // The shelf row is keyed by qrResult.userId, not by the logged-in member; scanning the
        // same item twice leaves one row.
        DatabaseWorker.addShelf(qrResult.userId, qrResult.itemId);
        showToast(R.string.add_shelf_success);
    }

    public void qrOpenDetail(QRResult qrResult) {
        // For example, company "c" and item "b" give host + "detail/c/b".
        openUrl(RequestWorker.host + "detail/" + qrResult.companyIdentifier + "/" + qrResult.itemIdentifier);
    }
}
