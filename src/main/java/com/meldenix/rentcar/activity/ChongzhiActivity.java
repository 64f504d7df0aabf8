/*
 * Tops up the user's balance. Recharge levels cached in preferences become radio buttons, and the
 * pay button requests payment parameters for the chosen level and method, then hands them to the
 * WeChat or Alipay SDK. The Alipay calls run on new threads and post their results to mHandler,
 * which shows the outcome on the main thread and broadcasts PAY_OK on success. This activity
 * receives that broadcast and reloads the balance from the server, saves it to preferences and
 * redraws the balance text. gotPay sets payType, and getOrderInfo and startPay read it later, so
 * it must be set before either of them runs.
 */
package com.meldenix.rentcar.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.meldenix.rentcar.R;
import com.meldenix.rentcar.bean.CommonTemp;
import com.meldenix.rentcar.bean.PayObj;
import com.meldenix.rentcar.bean.PayResult;
import com.meldenix.rentcar.common.Constants;
import com.meldenix.rentcar.common.PreferencesUtil;
import com.meldenix.rentcar.common.Utils;
import com.meldenix.rentcar.net.OkHttp;
import com.meldenix.rentcar.net.TokenService_;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值
 */
@EActivity(R.layout.activity_chongzhi)
public class ChongzhiActivity extends Activity {

	/**
	 * Parses the JSON array of recharge levels cached under "recharges" in init.
	 */
	private Gson gson = new Gson();
	@Bean
	PreferencesUtil pref;
	@ViewById
	RadioGroup rg_pay, rg_dang;
	@Bean
	Utils utils;
	@ViewById
	TextView tv_balance, tv_activity, action_back;
	private ArrayList<CommonTemp> recharges = new ArrayList<CommonTemp>();
	private IWXAPI api;
	/**
	 * Message.what tags that tell mHandler whether msg.obj holds an Alipay result string or a
	 * Boolean from the account check.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;

	/**
	 * The anonymous Handler is created on the UI thread when the activity is constructed.
	 * handleMessage therefore runs on the main thread and can show toasts and start requests, even
	 * though the messages come from worker threads.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SDK_PAY_FLAG: {
					PayResult payResult = new PayResult((String) msg.obj);
					String resultStatus = payResult.getResultStatus();
					// Status "9000" shows the success text and broadcasts PAY_OK, which onReceive
					// turns into a balance reload. Status "8000" shows the in-progress text, and
					// any other status shows the error text; neither refreshes the balance.
					if (TextUtils.equals(resultStatus, "9000")) {
						utils.showToast(getString(R.string.alipay_ok_dialog_txt));
						sendBroadcast(new Intent("com.meldenix.rentcar.PAY_OK"));
					} else {
						if (TextUtils.equals(resultStatus, "8000")) {
							utils.showToast(getString(R.string.alipay_ispaying_dialog_txt));
						} else {
							utils.showToast(getString(R.string.alipay_iserror_dialog_txt));
						}
					}
					break;
				}
				case SDK_CHECK_FLAG: {
					// The check thread puts a Boolean in msg.obj. The order request goes ahead
					// only when it is true, using the "ali" payType set earlier by gotPay.
					if(!(boolean)msg.obj){
						utils.showToast(getString(R.string.alipay_isnot_exist_dialog_txt));
					}else{
						getOrderInfo();
					}
					break;
				}
				default:
					break;
			}

		}

	};

	private String url;


	private PayTask task;

	@AfterViews
	public void init() {
		// api has to exist before gotPay calls isInstalled and isSupport on it. task is shared by
		// the pay thread and the check thread.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		task = new PayTask(this);
		recharges = gson.fromJson(pref.getString("recharges"),
				new TypeToken<ArrayList<CommonTemp>>() {
				}.getType());
		tv_activity.setText(pref.getString("activity"));
		initBalance();

		// Each level becomes a radio button whose tag is the level, and getOrderInfo reads that
		// tag back to build the request. A one-pixel divider goes between buttons but not after
		// the last one; with 3 levels the views are button, line, button, line, button.
		for (int i = 0; i < recharges.size(); i++) {
			RadioButton rb = new RadioButton(this);
			rb.setLayoutParams(new RadioGroup.LayoutParams(
					RadioGroup.LayoutParams.MATCH_PARENT,
					RadioGroup.LayoutParams.WRAP_CONTENT));
			Drawable img = getResources().getDrawable(R.drawable.radio_bg);
			rb.setButtonDrawable(img);
			rb.setPadding(
					(int) getResources().getDimension(R.dimen.x5),
					(int) getResources().getDimension(R.dimen.x6),
					0,
					(int) getResources().getDimension(R.dimen.x6)
			);
			rb.setText(recharges.get(i).getTitle());
			rb.setTag(recharges.get(i).getLevel());
			View lin = new View(this);
			RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
					RadioGroup.LayoutParams.MATCH_PARENT, 1);
			lin.setLayoutParams(lp);
			lin.setBackgroundColor(getResources().getColor(R.color.line));

			rg_dang.addView(rb);

			// Checking the first button means a level is already selected before the user touches
			// the group.
			if (i == 0)
				rb.setChecked(true);

			if (i < recharges.size() - 1)
				rg_dang.addView(lin);

		}
	}

	private void initBalance() {
		// The offset 5 passed to setMoneyStyle matches the five characters of the prefix 当前余额：, so
		// only the balance after it is styled.
		String money = "当前余额：" + pref.getString("balance");
		utils.setMoneyStyle(money, 5, money.length(), tv_balance, getString(R.string.money_price_text));
	}

	/**
	 * 按钮点击事件实现
	 *
	 * @param view
	 */
	@Click({ R.id.action_back, R.id.btn_pay })
	public void click(View view) {
		switch (view.getId()) {
		case R.id.action_back:
			finish();
			break;
		case R.id.btn_pay:
			gotPay();
			break;
		}
	}

	private String payType;

	/**
	 * 支付参数获取，调起支付接口
	 */
	private void gotPay() {

		// If neither pay option is checked, no case matches and nothing is sent.
		switch (rg_pay.getCheckedRadioButtonId()) {
		case R.id.rb_wx:

			// The WeChat path checks that the app is installed and supported on the UI thread
			// before it requests parameters. The Alipay path first runs an account check off the
			// main thread and continues through mHandler.
			payType = "wx";

			if (!utils.isInstalled(api)) {
				utils.showToast(getString(R.string.wx_isnot_installed_dialog_txt));
				return;
			}

			if (!utils.isSupport(api)) {
				utils.showToast(getString(R.string.wx_isnot_support_dialog_txt));
				return;
			}

			getOrderInfo();

			break;
		case R.id.rb_ali:

			payType = "ali";
			checkAccountIfExist();

			break;
		}
	}

	/**
	 * 获取支付订单信息
	 */
	private void getOrderInfo() {
		// Finds the checked level's RadioButton by its id and reads the tag set in init. For
		// example, payType "wx" with level tag 2 requests pay/getParams.json?payType=wx&level=2.
		String level = findViewById(rg_dang.getCheckedRadioButtonId()).getTag().toString();
		url = "pay/getParams.json" + "?payType=" + payType + "&level=" + level;
		OkHttp.getAsyn(this, url, new OkHttp.ResultCallback<PayObj>() {

			@Override
			public void onError(Request request, Exception e) {
				utils.showToast(getString(R.string.internet_isnot_ok_dialog_txt));
			}

			@Override
			public void onResponse(PayObj res) {
				utils.showLog(res.toString());
				String code = res.getResult().getResultCode();
				if (Constants.RESULT_OK.equals(code)) {
					startPay(res);
				} else if (Constants.ERROR_1.equals(code)
								|| Constants.ERROR_2.equals(code)
								|| Constants.ERROR_3.equals(code)) {
					utils.showToast(getString(R.string.useris_outdate_dialog_txt));
					finish();
					MainActivity.instance.finish();
					LoginActivity_.intent(ChongzhiActivity.this).start();
					TokenService_.intent(getApplicationContext()).stop();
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

	/**
	 * 调用支付系统接口
	 * 
	 * @param res
	 */
	private void startPay(final PayObj res) {
		// The response object carries fields for both SDKs; payType from the last gotPay decides
		// which of them are used.
		switch (payType) {
		case "wx":
			PayReq req = new PayReq();
			req.appId = res.getAppid();
			req.partnerId = res.getPartnerid();
			req.prepayId = res.getPrepayid();
			req.packageValue = res.get_package();
			req.nonceStr = res.getNoncestr();
			req.timeStamp = res.getTimestamp();
			req.sign = res.getSign();
			// No payment result is handled after this call; this activity refreshes its balance
			// only when a PAY_OK broadcast arrives.
			api.sendReq(req);

			break;
		case "ali":

			Runnable payRunnable = new Runnable() {

				@Override
				public void run() {
					// task.pay returns only when the payment finishes, so it runs on this worker
					// thread. mHandler parses its raw result string with PayResult.
					String result = task.pay(res.getData());
					Message msg = new Message();
					msg.what = SDK_PAY_FLAG;
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			};
			Thread payThread = new Thread(payRunnable);
			payThread.start();

			break;
		}
	}

	/**
	 * 检测支付宝账号是否存在
	 */
	private void checkAccountIfExist() {

		Runnable checkRunnable = new Runnable() {

			@Override
			public void run() {
				// The account check also returns synchronously from the SDK, so it runs on its own
				// thread and reports through mHandler.
				final boolean isExist = task.checkAccountIfExist();
				Message msg = new Message();
				msg.what = SDK_CHECK_FLAG;
				msg.obj = isExist;
				mHandler.sendMessage(msg);
			}
		};
		Thread checkThread = new Thread(checkRunnable);
		checkThread.start();

	}

	/**
	 * 获取余额
	 */
	private void getBalance() {

		// The body is read as a raw string and parsed with JSONObject to get result.resultCode and
		// money. On success, money is stored under "balance" and initBalance redraws it; a
		// malformed body is caught and only printed.
		OkHttp.getAsyn(this, "user/getMoney.json",
				new OkHttp.ResultCallback<String>() {

					@Override
					public void onError(Request request, Exception e) {
						utils.showToast(getString(R.string.internet_isnot_ok_dialog_txt));
					}

					@Override
					public void onResponse(String res) {
						try {
							JSONObject object = new JSONObject(res);
							String code = object.getJSONObject("result").getString("resultCode");
							if (Constants.RESULT_OK.equals(code)) {
								pref.putString("balance", object.getString("money"));
								initBalance();
							} else if (Constants.ERROR_1.equals(code)
											|| Constants.ERROR_2.equals(code)
											|| Constants.ERROR_3.equals(code)) {
								utils.showToast(getString(R.string.useris_outdate_dialog_txt));
								finish();
								MainActivity.instance.finish();
								LoginActivity_.intent(ChongzhiActivity.this).start();
								TokenService_.intent(getApplicationContext()).stop();
							} else {
								utils.showToast(object.getJSONObject("result").getString("resultDesc"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

	}

	/**
	 * Triggered by the PAY_OK action, including the one mHandler sends after a successful Alipay
	 * result, to reload the balance.
	 */
	@Receiver(actions = "com.meldenix.rentcar.PAY_OK")
	public void onReceive(Intent intent) {
		getBalance();
	}

}
