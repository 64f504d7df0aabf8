/*
 * Resets a forgotten password using a phone number and a verification code, then signs in with the
 * new password. getCode validates the phone, starts TimeToRun on the code button and asks the
 * server to send a code. foundpwd validates all four fields and posts the phone, the MD5 of the
 * new password and the code. On success, login posts the same phone and hash, saves the
 * credentials and token to preferences, opens the main screen, closes this screen and the login
 * screen, and starts the token service. login reads the input fields again, so their contents must
 * not change between the reset and the login.
 */
package com.meldenix.rentcar.activity;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.meldenix.rentcar.R;
import com.meldenix.rentcar.bean.UserInfo;
import com.meldenix.rentcar.common.Constants;
import com.meldenix.rentcar.common.PreferencesUtil;
import com.meldenix.rentcar.common.TimeToRun;
import com.meldenix.rentcar.common.Utils;
import com.meldenix.rentcar.net.OkHttp;
import com.meldenix.rentcar.net.TokenService_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 找回密码
 */
@EActivity(R.layout.activity_forget)
public class ForgetActivity extends Activity {

	@Bean
	PreferencesUtil preferencesUtil;
	@Bean
	Utils utils;
	@ViewById
	protected TextView action_back;
	@ViewById
	protected EditText et_phonenum, et_code, et_newpass, et_repass;
	@ViewById
	Button btn_code;

	/**
	 * 初始化
	 */
	@AfterViews
	public void init() {

	}

	/**
	 * 按钮点击事件实现
	 * 
	 * @param v
	 */
	@Click({ R.id.action_back, R.id.bt_foundpwd, R.id.btn_code })
	public void click(View v) {
		switch (v.getId()) {
		case R.id.action_back:
			finish();
			break;
		case R.id.btn_code:
			getCode();
			break;
		case R.id.bt_foundpwd:
			foundpwd();
			break;
		}
	}

	/**
	 * 找回密码
	 */
	private void foundpwd() {

		final String phone = et_phonenum.getText().toString().trim();
		String code = et_code.getText().toString().trim();
		String pass = et_newpass.getText().toString().trim();
		String repass = et_repass.getText().toString().trim();

		// The checks run in order and stop at the first failure: phone format, a non-empty code, a
		// password of at least 6 characters after trimming, then a matching repeat. For example,
		// "abc12" fails the length check even if the repeat matches.
		if (!utils.isPhoneNumber(phone)) {
			utils.showToast(getString(R.string.please_input_phone_dialog_txt));
		} else if (utils.isEmtity(code)) {
			utils.showToast(getString(R.string.please_input_code_dialog_txt));
		} else if (utils.isEmtity(pass) || (pass.length() < 6)) {
			utils.showToast(getString(R.string.please_input_sixpwd_dialog_txt));
		} else if (!pass.equals(repass)) {
			utils.showToast(getString(R.string.repwd_not_dialog_txt));
		} else {
			UserInfo userInfo = new UserInfo();
			userInfo.setUsername(phone);
			// Only the MD5 of the password is sent, and login hashes the field the same way before
			// it sends it.
			userInfo.setPasswd(utils.toMD5(pass));
			userInfo.setCode(code);
			OkHttp.postAsyn(this, "user/forget_pwd.json", userInfo,
					new OkHttp.ResultCallback<UserInfo>() {

						@Override
						public void onError(Request request, Exception e) {
							utils.showToast(getString(R.string.internet_isnot_ok_dialog_txt));
						}

						@Override
						public void onResponse(UserInfo res) {
							utils.showLog("找回成功" + res.toString());
							if (Constants.RESULT_OK.equals(res.getResult()
									.getResultCode())) {
								utils.showToast("找回密码成功");
								// login runs only after the reset succeeds, and it reads
								// et_phonenum and et_newpass again rather than reusing these
								// values.
								login();
							} else {
								utils.showToast(res.getResult().getResultDesc());
							}
						}

						@Override
						public void onBefore() {
							super.onBefore();
							utils.showProgress();
						}

						@Override
						public void onAfter() {
							super.onAfter();
							utils.dismiss();
						}
					});
		}
	}

	/**
	 * 获取验证码
	 */
	private void getCode() {
		final String phone = et_phonenum.getText().toString().trim();

		if (!utils.isPhoneNumber(phone)) {
			utils.showToast(getString(R.string.please_input_phone_dialog_txt));
		} else {
			// TimeToRun is constructed with the button and a main-thread Handler before the
			// request is sent, and the request's outcome does not touch it.
			new TimeToRun(btn_code, new Handler());
			OkHttp.postAsyn(this, "code/send.json", new UserInfo(phone),
					new OkHttp.ResultCallback<UserInfo>() {

						@Override
						public void onError(Request request, Exception e) {
							utils.showToast(getString(R.string.internet_isnot_ok_dialog_txt));
						}

						@Override
						public void onResponse(UserInfo res) {
							utils.showLog("获取验证码成功" + res.toString());
							if (Constants.RESULT_OK.equals(res.getResult()
									.getResultCode())) {
								utils.showToast(getString(R.string.please_seecode_msg_dialog_txt));
							} else {
								utils.showToast(res.getResult().getResultDesc());
							}
						}
					});
		}
	}

	/**
	 * 登录
	 */
	private void login() {
		final String phone = et_phonenum.getText().toString().trim();
		final String pass = et_newpass.getText().toString().trim();
		OkHttp.postAsyn(this, "user/login.json", new UserInfo(phone,
				utils.toMD5(pass)), new OkHttp.ResultCallback<UserInfo>() {

			@Override
			public void onError(Request request, Exception e) {
				utils.showToast(getString(R.string.internet_isnot_ok_dialog_txt));
			}

			@Override
			public void onResponse(UserInfo res) {
				utils.showLog("登录成功" + res.toString());
				if (Constants.RESULT_OK.equals(res.getResult().getResultCode())) {
					preferencesUtil.putString("username", phone);
					// The plain password is stored only when the "savepwd" preference is true (it
					// defaults to false). Username, isAuto, token and uid are written on every
					// successful login.
					if (preferencesUtil.getBoolean("savepwd", false))
						preferencesUtil.putString("password", pass);
					preferencesUtil.putBoolean("isAuto", true);
					preferencesUtil.putString("token", res.getToken());
					preferencesUtil.putString("uid", res.getUid());
					MainActivity_.intent(ForgetActivity.this).start();
					finish();
					// Closes the login activity through its static instance, so neither it nor
					// this screen stays behind the main screen.
					LoginActivity.instance.finish();
					// The token service starts only after the token and uid have been saved to
					// preferences.
					TokenService_.intent(getApplicationContext()).start();
				} else {
					utils.showToast(res.getResult().getResultDesc());
				}
			}

			@Override
			public void onBefore() {
				super.onBefore();
				utils.showProgress();
			}

			@Override
			public void onAfter() {
				super.onAfter();
				utils.dismiss();
			}
		});

	}
}
