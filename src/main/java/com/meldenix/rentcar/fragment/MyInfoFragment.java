/*
 * Account screen that shows the saved username and balance, toggles a change-password panel, opens
 * top-up, terms and about screens, and logs out. init copies the username and balance from
 * preferences into the views. A payment broadcast refetches the balance from the server, and an
 * order-info broadcast re-renders it. Password changes are checked locally, then sent through
 * utils.toMD5 with results handled in a callback. In both requests the three expired-login codes
 * finish the activity, open login and stop the token service.
 */
package com.meldenix.rentcar.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.meldenix.rentcar.R;
import com.meldenix.rentcar.activity.AboutActivity_;
import com.meldenix.rentcar.activity.ChongzhiActivity_;
import com.meldenix.rentcar.activity.LoginActivity_;
import com.meldenix.rentcar.activity.TermsActivity_;
import com.meldenix.rentcar.bean.UserInfo;
import com.meldenix.rentcar.common.Constants;
import com.meldenix.rentcar.common.PreferencesUtil;
import com.meldenix.rentcar.common.Utils;
import com.meldenix.rentcar.net.OkHttp;
import com.meldenix.rentcar.net.TokenService_;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.fragment_myinfo)
public class MyInfoFragment extends Fragment {

	@ViewById
	TextView tv_about, tv_uppwd, et_phonenum, et_oldpwd, tv_terms,
			et_newpwd,tv_chongzhi;
	@ViewById
	ImageView tv_y2;
	@ViewById
	RelativeLayout rl_uppwd;
	@ViewById
	TextView tv_balance;

	/**
	 * True while the password panel is hidden; togoole flips it on every call, including after a
	 * successful change.
	 */
	private boolean flag = true;
	@Bean
	Utils utils;
	@Bean
	PreferencesUtil pref;
	String pwd;

	public MyInfoFragment() {
	}

	/**
	 * Needs the bound views. An unset balance shows as an empty amount after the label.
	 */
	public void init() {
		et_phonenum.setText(pref.getString("username"));
		String money = pref.getString("balance");
		String info = "当前余额："+money;
		// Start index 5 is the length of the label that comes before the amount. For a balance of
		// 12.5, the range passed is 5 to 9.
		utils.setMoneyStyle(info, 5, info.length(), tv_balance, getString(R.string.money_price_text));
	}

	@Click({ R.id.tv_chongzhi, R.id.tv_uppwd, R.id.btn_uppwd, R.id.tv_terms,
			R.id.tv_about, R.id.btn_loginout })
	public void click(View v) {
		switch (v.getId()) {
		case R.id.tv_chongzhi:
			ChongzhiActivity_.intent(this).start();
			break;
		case R.id.tv_uppwd:
			togoole();
			break;
		case R.id.btn_uppwd:
			// 更改密码
			uppwd();
			break;
		case R.id.tv_terms:
			TermsActivity_.intent(this).start();
			break;
		case R.id.tv_about:
			AboutActivity_.intent(this).start();
			break;
		case R.id.btn_loginout:
			TokenService_.intent(getActivity().getApplicationContext()).stop();
			pref.putBoolean("isAuto", false);
			LoginActivity_.intent(this).start();
			getActivity().finish();
			break;
		}
	}

	private void togoole() {
		if (flag) {
			rl_uppwd.setVisibility(View.VISIBLE);
			tv_y2.setImageResource(R.mipmap.list_down);
			flag = false;
		} else {
			rl_uppwd.setVisibility(View.GONE);
			tv_y2.setImageResource(R.mipmap.list_right);
			flag = true;
		}
	}

	private void uppwd() {
		String phone = et_phonenum.getText().toString().trim();
		pwd = et_newpwd.getText().toString().trim();
		String oldpwd = et_oldpwd.getText().toString().trim();
		// No request is sent when isEmtity holds for the trimmed new password or it has fewer than
		// six characters. The old password only has to pass isEmtity.
		if(utils.isEmtity(pwd)||pwd.length()<6){
			utils.showToast(getString(R.string.please_input_sixpwd_dialog_txt));
		}else if(utils.isEmtity(oldpwd)){
			utils.showToast("旧密码不能为空");
		}else{
			
			UserInfo userInfo = new UserInfo();
			userInfo.setUsername(phone);
			userInfo.setPasswd(utils.toMD5(pwd));
			userInfo.setOld_pwd(utils.toMD5(oldpwd));
			// pwd is kept in a field because the callback reads it after the response arrives.
			OkHttp.postAsyn(getActivity(), "user/update_pwd.json", userInfo,
					new OkHttp.ResultCallback<UserInfo>() {

						@Override
						public void onError(Request request, Exception e) {
							// The callback can arrive after the fragment is detached, and
							// getString would then throw.
							if (!isAdded()) return;
							utils.showToast(getString(R.string.internet_isnot_ok_dialog_txt));
						}

						@Override
						public void onResponse(UserInfo res) {
							if (!isAdded()) return;
							utils.showLog(res.toString());
							String code = res.getResult().getResultCode();
							if(Constants.RESULT_OK.equals(code)){
								utils.showToast(getString(R.string.pwd_update_ok_dialog_txt));
								togoole();
								// When savepwd is set, the plain new password (not the hash)
								// overwrites the saved one.
								if(pref.getBoolean("savepwd", false)){
									pref.putString("password", pwd);
								}
							}else if(Constants.ERROR_1.equals(code)||
									Constants.ERROR_2.equals(code)||Constants.ERROR_3.equals(code)){
								utils.showToast(getString(R.string.useris_outdate_dialog_txt));
								getActivity().finish();
								LoginActivity_.intent(getActivity()).start();
								TokenService_.intent(getActivity().getApplicationContext()).stop();
							}else{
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
	
	
	@Receiver(actions={Constants.UPDATA_UI,Constants.PAY_OK})
	public void onReceive(Intent intent){
		// A switch on these strings compiles because interface fields with literal values are
		// compile-time constants. Any other action is ignored.
		switch (intent.getAction()) {
		case Constants.UPDATA_UI:
			init();
			break;
		case Constants.PAY_OK:
			getBalance();
			break;
		}
	}

	/**
	 * On success the balance is saved to preferences and init re-renders it, so the text matches
	 * the stored value.
	 */
	private void getBalance() {
		OkHttp.getAsyn(getActivity(), "user/getMoney.json", new OkHttp.ResultCallback<String>() {
			@Override
			public void onError(Request request, Exception e) {
				if (!isAdded()) return;
				utils.showToast(getString(R.string.internet_isnot_ok_dialog_txt));
			}

			@Override
			public void onResponse(String res) {
				if (!isAdded()) return;
				// user/getMoney.json
				try {
					JSONObject object = new JSONObject(res);
					String code = object.getJSONObject("result").getString("resultCode");
					if(Constants.RESULT_OK.equals(code)){
						pref.putString("balance", object.getString("money"));
						init();
					}else if(!Constants.ERROR_1.equals(code)&&
							!Constants.ERROR_2.equals(code)&&!Constants.ERROR_3.equals(code)){
						utils.showToast(object.getJSONObject("result").getString("resultDesc"));
					}else{
						utils.showToast(getString(R.string.useris_outdate_dialog_txt));
						getActivity().finish();
						LoginActivity_.intent(getActivity()).start();
						TokenService_.intent(getActivity().getApplicationContext()).stop();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
