/*
 * Stand-in for the Alipay payment SDK, a billing service that can't be had here: always unpaid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.*;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        return Collections.singletonMap("resultStatus", "6001");
    }
}
