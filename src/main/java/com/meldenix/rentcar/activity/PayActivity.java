/*
 * Lets the user pay an order by WeChat or Alipay, optionally drawing on the stored balance first.
 * init creates the WeChat API and the Alipay PayTask, then shows the balance and the amount due.
 * Pressing pay checks the chosen channel first: WeChat must be installed and supported, or an
 * Alipay account must be found by a background check. getOrderInfo then asks the server for
 * payment parameters, and startPay hands them to the SDK. Alipay calls run on their own threads
 * and report back through mHandler, and a PAY_OK broadcast reloads the balance from the server.
 */
package com.meldenix.rentcar.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.squareup.okhttp.Request;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.meldenix.rentcar.R;
import com.meldenix.rentcar.bean.PayObj;
import com.meldenix.rentcar.bean.PayResult;
import com.meldenix.rentcar.common.Constants;
import com.meldenix.rentcar.common.PreferencesUtil;
import com.meldenix.rentcar.common.Utils;
import com.meldenix.rentcar.net.OkHttp;
import com.meldenix.rentcar.net.TokenService_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_pay)
public class PayActivity extends Activity {

	/**
	 * Extras given by the starting screen: the order id, and the amount due as text.
	 */
	@Extra
	String orderID, price;
	@ViewById
	CheckBox pay_balance;
	@ViewById
	RadioGroup rg_pay;
	@ViewById
	TextView tv_balance, tv_payMoney;
	@Bean
	PreferencesUtil pref;
	@Bean
	Utils utils;
	/**
	 * payType is set by gotPay before getOrderInfo or startPay reads it. url holds the path of the
	 * last parameter request.
	 */
	private IWXAPI api;
	private String payType, url;
	/**
	 * Static reference to the latest instance, set in init.
	 */
	public static PayActivity instantce;
	/**
	 * Message codes for mHandler. SDK_PAY_FLAG carries the Alipay result string, and
	 * SDK_CHECK_FLAG carries the account check result.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;

	@AfterViews
	public void init() {
		instantce = this;
		// The PayTask has to exist before any Alipay call, because both the payment and the
		// account check use this field.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		task = new PayTask(this);
		initBalance();
	}

	/**
	 * Styling starts at index 5, just past the five-character label, so only the amount is styled.
	 * The stored balance must parse as a float, or parseFloat throws. A positive balance
	 * preselects the balance checkbox.
	 */
	private void initBalance() {
		String money = "当前余额：" + pref.getString("balance");
		utils.setMoneyStyle(money, 5, money.length(), tv_balance,
				getString(R.string.money_price_text));
		utils.setMoneyStyle("应付金额：" + price, 5,
				("应付金额：" + price).length(), tv_payMoney,
				getString(R.string.money_price_text));
		if (Float.parseFloat(pref.getString("balance")) > 0)
			pay_balance.setChecked(true);
		else
			pay_balance.setChecked(false);
	}

	@CheckedChange(R.id.pay_balance)
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking the box while the stored balance is negative unchecks it and offers a jump to
		// the top-up screen. A balance of exactly zero passes this check.
		if (isChecked
				&& Float.parseFloat(pref.getString("balance")) < 0) {
			pay_balance.setChecked(false);
			AlertDialog.Builder dialog = new AlertDialog.Builder(PayActivity.this);
			dialog.setMessage(R.string.balance_innotok_dialog_txt);
			dialog.create();
			dialog.setNegativeButton(R.string.close_order_cancel, null);
			dialog.setPositiveButton(getString(R.string.dialog_prositive_btn_text), 
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ChongzhiActivity_.intent(PayActivity.this).start();
						}
					});
			dialog.show();
		}
	}

	@Click({ R.id.btn_pay, R.id.action_back })
	public void click(View v) {
		switch (v.getId()) {
		case R.id.action_back:
			finish();
			break;
		case R.id.btn_pay:
			gotPay();
			break;
		default:
			break;
		}
	}

	/**
	 * Only the two radio ids start a payment. No selection, or any other id, does nothing.
	 */
	private void gotPay() {
		switch (rg_pay.getCheckedRadioButtonId()) {
		case R.id.rb_wx:
			payType = "wx";
			if (!utils.isInstalled(api)) {
				utils.showToast(getString(R.string.wx_isnot_installed_dialog_txt));
			} else if (!utils.isSupport(api)) {
				utils.showToast(getString(R.string.wx_isnot_support_dialog_txt));
			} else {
				getOrderInfo();
			}
			break;
		case R.id.rb_ali:
			payType = "ali";
			// For Alipay, getOrderInfo runs only after the account check reports back through
			// mHandler.
			checkAccountIfExist();
			break;

		default:
			break;
		}
	}

	private void getOrderInfo() {
		// isBalance=1 is added when the balance box is checked. For example, payType wx with order
		// 42 gives pay/getParams.json?payType=wx&orderId=42&isBalance=1.
		url = "pay/getParams.json?payType=" + payType + "&orderId=" + orderID;
		if (pay_balance.isChecked()) {
			url = "pay/getParams.json?payType=" + payType + "&orderId="
					+ orderID + "&isBalance=1";
		}
		OkHttp.getAsyn(this, url, new OkHttp.ResultCallback<PayObj>() {

			@Override
			public void onError(Request request, Exception e) {
				utils.showToast(getString(R.string.internet_isnot_ok_dialog_txt));

			}

			@Override
			public void onResponse(final PayObj res) {
				utils.showLog(res.toString());
				String code = res.getResult().getResultCode();
				// Success starts the SDK payment right away. The partial-balance code asks the
				// user before doing the same, and the balance-paid code finishes here without the
				// SDK.
				if (Constants.RESULT_OK.equals(code)) {
					startPay(res);
				} else if (Constants.BALANCE_NOTOK.equals(code)) {
					// balance covers only part of the price
					AlertDialog.Builder dialog = new AlertDialog.Builder(PayActivity.this);
					dialog.setMessage("您的余额不足,其余部分将用"
							+ (payType.equals("wx") ? "微信" : "支付宝") + "支付!");
					dialog.create();
					dialog.setNegativeButton(R.string.close_order_cancel, null);
					dialog.setPositiveButton(
							getString(R.string.dialog_prositive_btn_text),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									startPay(res);
								}
							});
					dialog.show();
				}else if (Constants.BALANCE_PAY_OK.equals(code)) {
					// paid entirely from the balance
					utils.showToast(getString(R.string.alipay_ok_dialog_txt));
					// Paid entirely from the balance, so listeners are told to reload and the
					// screen closes. Unlike the Alipay success path, this also sends
					// PUSH_RECEIVER.
					sendBroadcast(new Intent("com.meldenix.rentcar.PAY_OK"));
					sendBroadcast(new Intent("com.meldenix.rentcar.PUSH_RECEIVER"));
					finish();
				} else if (Constants.ERROR_1.equals(code)
						|| Constants.ERROR_2.equals(code)
						|| Constants.ERROR_3.equals(code)) {
					utils.showToast(getString(R.string.useris_outdate_dialog_txt));
					finish();
					MainActivity.instance.finish();
					LoginActivity_.intent(PayActivity.this).start();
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
	 * WeChat fields are copied one to one from the server reply and sent to the app, and the
	 * outcome never returns to this method. Alipay's pay call blocks, so it runs on a new thread
	 * and posts the raw result string to mHandler.
	 */
	private void startPay(final PayObj res) {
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
			api.sendReq(req);
			break;
		case "ali":
				final Runnable payRunnable = new Runnable() {
					
					@Override
					public void run() {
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
		default:
			break;
		}
	}

	private PayTask task;

	/**
	 * The account check is a blocking SDK call, so it runs on its own thread. The boolean is boxed
	 * into msg.obj and unboxed in the handler.
	 */
	private void checkAccountIfExist() {
		Runnable checkRunnable = new Runnable() {
			
			@Override
			public void run() {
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
	 * mHandler is a field created with the activity, so these messages are handled on the main
	 * thread, where showing toasts and calling finish are allowed.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// PayResult parses the raw SDK string, and only its status is read here.
				PayResult payResult = new PayResult((String) msg.obj);
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					utils.showToast(getString(R.string.alipay_ok_dialog_txt));
					// On success, PAY_OK is broadcast so the order screen reloads, and then this
					// screen closes.
					sendBroadcast(new Intent("com.meldenix.rentcar.PAY_OK"));
					finish();
				} else {
					// "8000"代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						utils.showToast(getString(R.string.alipay_ispaying_dialog_txt));

					} else {
						// 其他值就判断为支付失败
						utils.showToast(getString(R.string.alipay_iserror_dialog_txt));

					}
				}
				break;
			}
			// If an Alipay account exists, the flow continues to the parameter request. Otherwise
			// it stops with a toast.
			case SDK_CHECK_FLAG: {
				boolean isExist = (Boolean) msg.obj;
				if (!isExist) {
					utils.showToast(getString(R.string.alipay_isnot_exist_dialog_txt));
				} else {
					getOrderInfo();
				}
				break;
			}
			default:
				break;
			}
		}
	}
	private Handler mHandler = new MyHandler();

	/**
	 * Fetches the balance as raw JSON, stores money under the balance key in preferences and
	 * redraws both labels. A malformed reply is only printed by printStackTrace.
	 */
	private void getBalance() {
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
							String code = object.getJSONObject("result")
									.getString("resultCode");
							if (Constants.RESULT_OK.equals(code)) {
								pref.putString("balance", object
										.getString("money"));
								initBalance();
							} else if (Constants.ERROR_1.equals(code)
									|| Constants.ERROR_2.equals(code)
									|| Constants.ERROR_3.equals(code)) {
								utils.showToast(getString(R.string.useris_outdate_dialog_txt));
								finish();
								MainActivity.instance.finish();
								LoginActivity_.intent(PayActivity.this).start();
								TokenService_.intent(getApplicationContext())
										.stop();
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
	 * Any PAY_OK broadcast, including one this screen sends itself, refreshes the balance.
	 */
	@Receiver(actions = { "com.meldenix.rentcar.PAY_OK" })
	public void onReceive(Intent intent) {
		getBalance();
	}

}
