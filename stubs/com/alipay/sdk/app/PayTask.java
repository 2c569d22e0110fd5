// Stand-in for the Alipay SDK's PayTask: no Alipay here, so every payment comes back as cancelled by the user (6001).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Both arguments are ignored in this stub; the real payV2 opens Alipay to pay the given
     * orderInfo.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        return Map.of("resultStatus", "6001", "result", "", "memo", "用户取消");
    }
}
