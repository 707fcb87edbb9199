package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in (stubs/) for Alipay's payment task, a billing service whose served SDK can't run here
 * (it needs its own resources and payment screen). Every order comes back unpaid.
 */
public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("result", "");
        result.put("memo", "Unpaid: payment stand-in.");
        return result;
    }
}
