/*
 * Base activity for the app's screens. It tracks whether it is resumed, keeps intents deferred
 * while paused and rebroadcasts them in onResume. It also offers helpers for URLs, toasts, a login
 * dialog and payment. Payment takes two steps: showPayFragment stores the item id and type, then
 * shows a VVPAlertDialog tagged "frag_tag_pay". The dialog's positive click returns through
 * onAlertPosClick, which calls AlipayWorker.pay with the stored values.
 */
package com.bravano.vvportal.activity;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.os.*;
import android.view.View;
import android.widget.*;

import com.bravano.vvportal.R;
import com.bravano.vvportal.alipay.AlipayWorker;
import com.bravano.vvportal.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.uiworker.LoginWorker;

import java.util.ArrayList;

public class VVPTokenActivity extends Activity implements VVPAlertDialog.OnPosBtnListener {
    protected int actType;

    protected Handler mHandler;

    protected FragmentManager fragmentManager;

    /**
     * Set true in onResume and false in onPause; BroadcastTool.sendLocalBroadcastDelay reads it to
     * choose between handling an intent now and queuing it.
     */
    public boolean resumed;

    public final ArrayList<Intent> delayedIntents = new ArrayList<>();

    private int payId, payType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getFragmentManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Receivers now see resumed as true and handle each intent directly; clearing afterwards
        // makes each queued intent go out once.
        for (Intent intent : delayedIntents) {
            BroadcastTool.sendLocalBroadcast(intent);
        }
        delayedIntents.clear();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onAlertPosClick(String tag, View v) {
        // Only the pay dialog's tag starts a payment; positive clicks from dialogs with other tags
        // do nothing here.
        if (tag.equals("frag_tag_pay")) {
            AlipayWorker.pay(this, payId, payType);
        }
    }

    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void openServiceActivity(String url, int serviceId, int serviceType) {
        // The url "svc" with id 5 and type 2 becomes "svc?serviceId=5&serviceType=2"; a url that
        // already has a query gets a second "?".
        openUrl(url + "?serviceId=" + serviceId + "&serviceType=" + serviceType);
    }

    public void showPayFragment(int id, int type, int bookType, String name, String price, String companyIdentifier,
                                String identifier, int companyId, String cover) {
        payId = id;
        payType = type;
        VVPAlertDialog dialog = VVPAlertDialog.newInstance("frag_tag_pay", getString(R.string.pay), null,
                getString(R.string.pay_message, name, price), null, true, true);
        dialog.show(fragmentManager, "frag_tag_pay");
        // The dialog reads its listener only when the button is clicked, so setting it right after
        // show still takes effect.
        dialog.setPosBtnListener(this);
    }

    public void closePayFragment() {
        DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag("frag_tag_pay");
        if (dialog != null) {
            // Allowing state loss lets this close the dialog even after onSaveInstanceState, for
            // example from a callback that runs while paused.
            dialog.dismissAllowingStateLoss();
        }
    }

    public void showLoginDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_login, null);
        EditText account = view.findViewById(R.id.account);
        EditText password = view.findViewById(R.id.password);
        // The login runs only on the positive button, with the raw field text; empty fields are
        // passed as empty strings.
        new AlertDialog.Builder(this).setTitle(R.string.login).setView(view).setPositiveButton(R.string.login,
                (dialog, which) -> LoginWorker.login(this, account.getText().toString(), password.getText().toString())).show();
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void networkErrorToast() {
        showToast(R.string.network_error);
    }
}
