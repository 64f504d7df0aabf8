/*
 * Shows one rental order, loaded by the orderId extra, and lets the user cancel it or go on to
 * payment. After the views are bound, getData requests the order, and on a success code setUI
 * fills the fields, picks the title from the status, decides whether the close link and the pay
 * button appear, and keeps the total in prices for the pay step. Cancelling goes through a confirm
 * dialog and then sendCancel, and a PAY_OK broadcast reloads the order. Any of the three session
 * error codes closes this screen and MainActivity, opens login and stops the token service.
 */
package com.meldenix.rentcar.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.meldenix.rentcar.R;
import com.meldenix.rentcar.bean.Order;
import com.meldenix.rentcar.common.Constants;
import com.meldenix.rentcar.common.PreferencesUtil;
import com.meldenix.rentcar.common.Utils;
import com.meldenix.rentcar.net.OkHttp;
import com.meldenix.rentcar.net.TokenService_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_orderinfo)
public class OrderInfoActivity extends Activity {
	
	/**
	 * View fields are bound from the layout by matching ids, so they can be used only once init
	 * has run.
	 */
	@ViewById
	TextView title, type, date, addrs, days, price, insurance, children,
			zhiding, petrol, service_fee, other,count,tv_close;
	@ViewById
	Button bt_pay;
	@ViewById
	ImageView img;
	@Bean
	PreferencesUtil pref;
	@Extra
	String orderId;
	@Bean
	Utils utils;
	/**
	 * Holds the total price of the last loaded order as text. It is set by setUI and passed to the
	 * pay screen, so it stays null until a load succeeds.
	 */
	private String prices;

	@AfterViews
	public void init(){
		getData();
	}
	
	/**
	 * Loads the order asynchronously. onBefore shows a progress indicator and onAfter hides it
	 * around the request. A network failure only shows a toast and leaves the screen as it was.
	 */
	private void getData() {
		OkHttp.getAsyn(this, "order/getSingleOrder.json?order_id=" + orderId,
				new OkHttp.ResultCallback<Order>() {

					@Override
					public void onError(Request request, Exception e) {
						utils.showToast(getString(R.string.internet_isnot_ok_dialog_txt));
					}

					@Override
					public void onResponse(Order res) {
						utils.showLog("订单详情" + res.toString());
						// The result code decides the branch. Any code other than success or the
						// three session errors shows the server's own description.
						String code = res.getResult().getResultCode();
						if (Constants.RESULT_OK.equals(code)) {
							OrderInfoActivity.this.setUI(res);
						} else if (Constants.ERROR_1.equals(code)
								|| Constants.ERROR_2.equals(code)
								|| Constants.ERROR_3.equals(code)) {
							// session token rejected: back to login
							utils.showToast(getString(R.string.useris_outdate_dialog_txt));
							// This screen and the main screen close before login opens. The token
							// service is then stopped so it stops working with the rejected
							// session.
							finish();
							MainActivity.instance.finish();
							LoginActivity_.intent(OrderInfoActivity.this).start();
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
	 * Each money field is styled over its whole text, from 0 to the string length. For example, a
	 * cost of 120.0 gives the text 120.0 with the range 0 to 5. The image comes from the first URL
	 * of the car type, so that list must have at least one entry.
	 */
	private void setUI(Order order){
		type.setText(order.getCarTypeObj().getType_name());
		date.setText(order.getGet_time());
		addrs.setText(order.getGet_addr());
		days.setText(order.getDays()+getString(R.string.day_txt));
		utils.setMoneyStyle(String.valueOf(order.getCar_costs()), 0, String.valueOf(order.getCar_costs()).length(), price, getString(R.string.money_price_text));
		utils.setMoneyStyle(String.valueOf(order.getInsurance()), 0, String.valueOf(order.getInsurance()).length(), insurance, getString(R.string.money_price_text));
		utils.setMoneyStyle(String.valueOf(order.getSeat_costs()), 0, String.valueOf(order.getSeat_costs()).length(), children, getString(R.string.money_price_text));
		utils.setMoneyStyle(String.valueOf(order.getAssign_costs()), 0, String.valueOf(order.getAssign_costs()).length(), zhiding, getString(R.string.money_price_text));
		utils.setMoneyStyle(String.valueOf(order.getPetrol_costs()), 0, String.valueOf(order.getPetrol_costs()).length(), petrol, getString(R.string.money_price_text));
		utils.setMoneyStyle(String.valueOf(order.getService_fee()), 0, String.valueOf(order.getService_fee()).length(), service_fee, getString(R.string.money_price_text));
		utils.setMoneyStyle(String.valueOf(order.getOther_costs()), 0, String.valueOf(order.getOther_costs()).length(), other, getString(R.string.money_price_text));
		utils.setMoneyStyle(String.valueOf(order.getPrice()), 0, String.valueOf(order.getPrice()).length(), count, getString(R.string.money_price_text));
		utils.imageLoader(order.getCarTypeObj().getImg_url().get(0), img);
		// Statuses 1 to 5 each pick a title. Any other status leaves the title as the layout set
		// it.
		switch (order.getStatus()) {
		case 1:
			title.setText(R.string.order_isloading_txt);
			break;
		case 2:
			title.setText(R.string.order_isrentok_txt);
			break;
		case 3:
			title.setText(R.string.order_isreturnok_tx);
			break;
		case 4:
			title.setText(R.string.order_iscomfirm_txt);
			break;
		case 5:
			title.setText(R.string.order_iscancel_txt);
			break;
		default:
			break;
		}
		// Close is offered for status 1, or for status 2 while isPay is 0. For example, status 2
		// with isPay 1 hides it.
		if(order.getStatus()==1||(order.getStatus()==2&&order.getIsPay()==0)){
			tv_close.setVisibility(View.VISIBLE);
		}else{
			tv_close.setVisibility(View.GONE);
		}
		// Pay is shown only for status 2 or 3 with isPay 0. Every other combination hides it.
		if(order.getStatus()==2||order.getStatus()==3){
			if(order.getIsPay()==0){
				bt_pay.setVisibility(View.VISIBLE);
			}else{
				bt_pay.setVisibility(View.GONE);
			}
		}else{
			bt_pay.setVisibility(View.GONE);
		}
		
		prices=String.valueOf(order.getPrice());
	}
	
	/**
	 * One handler serves the three bound ids. Pay forwards the order id and the stored total, so
	 * it depends on an earlier successful load.
	 */
	@Click({R.id.action_back,R.id.tv_close,R.id.bt_pay})
	public void click(View v){
		switch (v.getId()) {
		case R.id.action_back:
			finish();
			break;
		case R.id.tv_close:
			cancelOrder();
			break;
		case R.id.bt_pay:
			PayActivity_.intent(OrderInfoActivity.this).orderID(orderId).price(prices).start();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Asks for confirmation first. The negative button only closes the dialog, and only the
	 * positive button sends the cancel request.
	 */
	private void cancelOrder(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(
				OrderInfoActivity.this);
		dialog.setMessage(R.string.close_order_dialog_msg);
		dialog.create();
		dialog.setNegativeButton(R.string.close_order_cancel, null);
		dialog.setPositiveButton(getString(R.string.dialog_prositive_btn_text),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendCancel();
					}
				});
		dialog.show();
	}
	
	/**
	 * Posts an Order that carries only the order id. On success the screen is updated in place
	 * rather than reloaded: the title is set to cancelled, both actions are hidden, and two
	 * broadcasts let other listeners refresh.
	 */
	private void sendCancel(){
		Order order = new Order();
		order.setOrder_id(orderId);
		OkHttp.postAsyn(this, "order/cancelOrder.json", order, new OkHttp.ResultCallback<Order>() {

			@Override
			public void onError(Request request, Exception e) {
				utils.showToast(getString(R.string.internet_isnot_ok_dialog_txt));
			}

			@Override
			public void onResponse(Order res) {
				utils.showLog("取消订单" +res.toString());
				String code = res.getResult().getResultCode();
				if (Constants.RESULT_OK.equals(code)) {
					title.setText(R.string.order_iscancel_txt);
					sendBroadcast(new Intent("com.meldenix.rentcar.PUSH_RECEIVER"));
					sendBroadcast(new Intent("com.meldenix.rentcar.ORDER_ADD"));
					tv_close.setVisibility(View.GONE);
					bt_pay.setVisibility(View.GONE);
				} else if (Constants.ERROR_1.equals(code)
						|| Constants.ERROR_2.equals(code)
						|| Constants.ERROR_3.equals(code)) {
					utils.showToast(getString(R.string.useris_outdate_dialog_txt));
					finish();
					MainActivity.instance.finish();
					LoginActivity_.intent(OrderInfoActivity.this).start();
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
	 * Registered for PAY_OK, which PayActivity sends after a successful payment. Reloading
	 * refreshes the status, the title and which buttons are shown.
	 */
	@Receiver(actions="com.meldenix.rentcar.PAY_OK")
	public void onReceive(Intent intent){
		switch (intent.getAction()) {
		case "com.meldenix.rentcar.PAY_OK":
			getData();
			break;

		default:
			break;
		}
	}

}
