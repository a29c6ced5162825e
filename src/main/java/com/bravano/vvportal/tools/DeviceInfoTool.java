/*
 * True only for landscape orientation; portrait and undefined orientation return false.
 */
package com.bravano.vvportal.tools;

import android.content.res.Configuration;

import com.bravano.vvportal.MyApplication;

public class DeviceInfoTool {

    public static boolean screenIsLand() {
        return MyApplication.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
