package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay SDK, since Alipay can't be had here: every payment answers unpaid
 * (resultStatus 6001, cancelled), unless a test's own call to answer() says otherwise; an account
 * always exists.
 */
public class PayTask {
    private static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo) {
        return "resultStatus={" + resultStatus + "};memo={};result={}";
    }

    public boolean checkAccountIfExist() {
        return true;
    }

    /**
     * For tests only: the resultStatus the next payments answer.
     */
    public static void answer(String status) {
        resultStatus = status;
    }
}
