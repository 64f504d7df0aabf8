package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat SDK, since the WeChat app can't be had here: it reports WeChat installed
 * and able to post to moments, and keeps the last request it was sent (lastReq) for a test to read.
 * Nothing is shared and no payment ever completes.
 */
public class WXAPIFactory {
    private static BaseReq lastReq;

    public static IWXAPI createWXAPI(Context context, final String appId) {
        return new IWXAPI() {
            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public int getWXAppSupportAPI() {
                return 0x21020001;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                lastReq = req;
                return true;
            }
        };
    }

    public static BaseReq lastReq() {
        return lastReq;
    }
}
