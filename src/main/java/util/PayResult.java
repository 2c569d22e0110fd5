/*
 * Keeps only the resultStatus entry of the payment result map; a null map or a missing key leaves
 * it null.
 */
package util;

import java.util.Map;

/**
 * The result map of an Alipay payment; "9000" in resultStatus means paid.
 */
public class PayResult {
    private final String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult == null ? null : rawResult.get("resultStatus");
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
