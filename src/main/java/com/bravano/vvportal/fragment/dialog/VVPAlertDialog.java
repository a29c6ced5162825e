/*
 * DialogFragment showing a message and one positive button. A click on that button is forwarded to
 * an OnPosBtnListener with the fragment's tag and the button. Any QRResult stored in the arguments
 * rides on the button's R.id.qr_activate tag.
 */
package com.bravano.vvportal.fragment.dialog;

import android.app.*;
import android.os.Bundle;
import android.view.View;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.QRResult;

public class VVPAlertDialog extends DialogFragment {

    public interface OnPosBtnListener {
        void onAlertPosClick(String tag, View v);
    }

    private OnPosBtnListener posBtnListener;

    public static VVPAlertDialog newInstance(String tag, String posText, String negText, String message, String title,
                                             boolean cancelable, boolean cancelOnTouchOutside) {
        VVPAlertDialog dialog = new VVPAlertDialog();
        Bundle args = new Bundle();
        args.putString("pos", posText);
        args.putString("message", message);
        dialog.setArguments(args);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public void setPosBtnListener(OnPosBtnListener listener) {
        // The listener is held only in a field, so a dialog the system recreates has none, and its
        // clicks are skipped until one is set.
        posBtnListener = listener;
    }

    public void setQRActivateFields(QRResult qrResult) {
        // Writes into the existing arguments, so call it after newInstance and before the click.
        getArguments().putSerializable("qr_result", qrResult);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity()).setMessage(args.getString("message"))
                .setPositiveButton(args.getString("pos"), (d, which) -> {
                    View button = ((AlertDialog) d).getButton(which);
                    // The tag is null when no QRResult was set.
                    button.setTag(R.id.qr_activate, args.getSerializable("qr_result"));
                    if (posBtnListener != null) {
                        posBtnListener.onAlertPosClick(getTag(), button);
                    }
                }).create();
    }
}
