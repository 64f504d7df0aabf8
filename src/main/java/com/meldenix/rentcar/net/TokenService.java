/*
 * Keeps a stored login token fresh while the service runs. Each start posts a runnable that
 * requests a new token and then re-posts itself on the same handler every 25 minutes. A successful
 * reply overwrites the "token" preference. A non-OK result code stops the service, and onDestroy
 * removes the pending runnable so the loop ends.
 */
package com.meldenix.rentcar.net;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.squareup.okhttp.Request;
import com.meldenix.rentcar.bean.UserInfo;
import com.meldenix.rentcar.common.Constants;
import com.meldenix.rentcar.common.PreferencesUtil;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;

/**
 * 对token进行刷新。
 */
@EService
public class TokenService extends Service {

    /**
     * Refresh period in milliseconds: 1000 * 60 * 25 = 1,500,000.
     */
    private int time = 1000 * 60 * 25; // 1000 * 60 * 25 毫秒，即25 分钟。
    private Handler mHandler;
    private Runnable runnable = new MyRunnable();
    class MyRunnable implements Runnable {
        @Override
    public void run() {
            refreshToken();

            // Rescheduling right after the async request is sent, not after its reply, keeps the
            // interval fixed no matter how long the server takes to answer.
            mHandler.postDelayed(runnable, time);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Bean
    PreferencesUtil pref;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mHandler = new Handler();
        mHandler.post(runnable);// 启动.
        return super.onStartCommand(intent, 1, startId);
    }

    private void refreshToken() {

        // No request parameters are sent; a failed call is ignored and the next scheduled run
        // simply tries again.
        OkHttp.postAsyn(this, Urls.REFRENSHTOKEN, null, new OkHttp.ResultCallback<UserInfo>() {
            @Override
            public void onError(Request request, Exception e) {
            }
            @Override
            public void onResponse(UserInfo res) {
                if (Constants.RESULT_OK.equals(res.getResult().getResultCode())) {
                    pref.putString("token", res.getToken());
                } else {
                    stopSelf();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(runnable);
        stopSelf();
    }


}
