package com.meldenix.rentcar.common;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.widget.Button;

/**
 * Runs a 60-second countdown on a button, starting as soon as it is constructed. The runnable
 * reposts itself every second with the button disabled, then restores the label and re-enables the
 * button.
 */
public class TimeToRun {
	private int time = 60;
	private Button btGetKey;
	private Handler mHandler;

	public TimeToRun(Button btGetKey, Handler mHandler) {
		super();
		this.btGetKey = btGetKey;
		this.mHandler = mHandler;
		mHandler.post(mRunnable);
	}

	private Runnable mRunnable = new Runnable() {
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void run() {
			// Labels run from 59 down to 0, and one second after 0 the button is restored.
			if (time > 0) {
				time--;
				btGetKey.setEnabled(false);
				btGetKey.setText(time + "");
				mHandler.postDelayed(this, 1000);
			} else {
				removeCallbacks();
				btGetKey.setText("获取验证码");
				btGetKey.setEnabled(true);
			}
		}
	};

	public void removeCallbacks() {
		if(mHandler!=null&&mRunnable!=null){
			mHandler.removeCallbacks(mRunnable);
		}
	}
}
