package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app, served by no registry): no money
 * moves. payV2 answers resultStatus "6001" (the user cancelled) for any order, "4000" for an empty
 * order string, and "9000" (paid) only after a test's own call has set {@link #paid}. Whether an
 * order is paid is still the server's to say.
 */
public class PayTask {

    /** Only tests set this: then payV2 answers paid. */
    public static volatile boolean paid = false;

    public PayTask(Activity activity) {
    }

    /** Runs off the main thread, as the SDK's does; the keys are those of the SDK's answer. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        if (orderInfo == null || orderInfo.isEmpty()) {
            result.put("resultStatus", "4000");
            result.put("memo", "订单支付失败");
        } else if (paid) {
            result.put("resultStatus", "9000");
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "用户中途取消");
        }
        result.put("result", "");
        return result;
    }
}
