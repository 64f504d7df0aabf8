package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the QQ SDK, since the QQ app can't be had here: a share goes nowhere, and the last
 * one is kept (lastShare) for a test to read.
 */
public class Tencent {
    private static Bundle lastShare;

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        lastShare = params;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static Bundle lastShare() {
        return lastShare;
    }
}
