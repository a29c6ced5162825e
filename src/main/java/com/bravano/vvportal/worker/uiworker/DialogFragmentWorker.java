/*
 * Shows the been-kicked notice as a VVPAlertDialog with an OK button and the been_kicked text,
 * shown under the same tag it is created with.
 */
package com.bravano.vvportal.worker.uiworker;

import android.app.FragmentManager;
import android.content.res.Resources;

import com.bravano.vvportal.R;
import com.bravano.vvportal.fragment.dialog.VVPAlertDialog;

public class DialogFragmentWorker {

    public static void showBeenKickedDialog(Resources resources, FragmentManager fragmentManager, String tag) {
        VVPAlertDialog.newInstance(tag, resources.getString(R.string.alert_dialog_ok), null, resources.getString(R.string.been_kicked), null, false, false)
                .show(fragmentManager, tag);
    }
}
