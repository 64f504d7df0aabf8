/*
 * Parses a payment result string into its resultStatus; a null input leaves it null.
 */
package com.meldenix.rentcar.bean;

/**
 * 支付宝的返回结果: resultStatus={9000};memo={...};result={...}
 */
public class PayResult {
    private String resultStatus;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        for (String part : rawResult.split(";")) {
            if (part.startsWith("resultStatus=")) {
                // Keeps the text between the part's first { and last }, so resultStatus={9000}
                // gives 9000.
                resultStatus = part.substring(part.indexOf("{") + 1, part.lastIndexOf("}"));
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
