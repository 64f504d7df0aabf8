/*
 * Fetches the car types from the server once the layout is bound and shows each one as a row with
 * its image, price, name, type, colour and displacement. Tapping a row hands that car's type name,
 * price and type id back to the calling activity through setResult and closes this screen. The
 * network callback fills the data field before showUI builds the adapter, and the adapter's
 * convert reads that same list by position. Result codes ERROR_1 to ERROR_3 close this screen and
 * the main one, open the login screen and stop the token service.
 */
package com.meldenix.rentcar.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.meldenix.rentcar.R;
import com.meldenix.rentcar.bean.CarList;
import com.meldenix.rentcar.bean.CarTypes;
import com.meldenix.rentcar.common.CommonAdapter;
import com.meldenix.rentcar.common.Constants;
import com.meldenix.rentcar.common.PreferencesUtil;
import com.meldenix.rentcar.common.Utils;
import com.meldenix.rentcar.common.ViewHolder;
import com.meldenix.rentcar.net.OkHttp;
import com.meldenix.rentcar.net.TokenService_;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_carlist)
public class CarListActivity extends Activity {

	@ViewById
	ListView list;
	@Bean
	PreferencesUtil pref;
	@Bean
	Utils utils;
	private List<CarTypes> data = new ArrayList<CarTypes>();

	/**
	 * Runs after AndroidAnnotations has injected the views and beans, so list, pref and utils are
	 * ready before the request goes out. onBefore shows a progress indicator and onAfter dismisses
	 * it around the call.
	 */
	@AfterViews
	public void getData() {
		OkHttp.getAsyn(this, "car/getCarTypes.json",
				new OkHttp.ResultCallback<CarList>() {

					@Override
					public void onError(Request request, Exception e) {
						utils.showToast(getString(R.string.internet_isnot_ok_dialog_txt));
					}

					@Override
					public void onResponse(CarList res) {
						utils.showLog(res.toString());
						String code = res.getResult().getResultCode();
						if (Constants.RESULT_OK.equals(code)) {
							// Replaces the list instead of appending to it, so the adapter built
							// next holds only this response's car types.
							data = res.getCarTypes();
							showUI();
						} else if (Constants.ERROR_1.equals(code)
								|| Constants.ERROR_2.equals(code)
								|| Constants.ERROR_3.equals(code)) {
							// session is no longer valid: back to login
							utils.showToast(getString(R.string.useris_outdate_dialog_txt));
							finish();
							// Closes the main activity through its static instance, so neither
							// this screen nor the main one stays beneath the login screen.
							MainActivity.instance.finish();
							LoginActivity_.intent(CarListActivity.this).start();
							TokenService_.intent(getApplicationContext())
									.stop();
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

	private void showUI() {
		list.setAdapter(new CommonAdapter<CarTypes>(this, data,
				R.layout.carlist_item) {

			@Override
			public void convert(View view, int position) {
				final CarTypes car = data.get(position);
				TextView priceTxt = ViewHolder.get(view, R.id.price);
				String price = getString(R.string.carlist_price_txt)
						+ car.getPrice();
				utils.imageLoader(car.getImg_url().get(0),
						(ImageView) ViewHolder.get(view, R.id.carimg));
				// Styles the text from character index 3 to the end of the combined
				// label-and-price string. For example, a 9-character string gets characters 3
				// through 8 styled.
				utils.setMoneyStyle(price, 3, price.length(), priceTxt, getString(R.string.money_price_text));
				((TextView) ViewHolder.get(view, R.id.name))
						.setText(getString(R.string.carlist_name_txt)
								+ car.getType_name());
				((TextView) ViewHolder.get(view, R.id.days))
						.setText(getString(R.string.carlist_type_txt)
								+ car.getType());
				((TextView) ViewHolder.get(view, R.id.color))
						.setText(getString(R.string.carlist_color_txt)
								+ car.getColor());
				((TextView) ViewHolder.get(view, R.id.displacement))
						.setText(getString(R.string.carlist_displacement_txt)
								+ car.getDisplacement());
				// The listener is set on every bind and replaces any listener left on a recycled
				// row, so a click reports the car at this row's current position.
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("name", car.getType_name());
						intent.putExtra("price", car.getPrice());
						intent.putExtra("id", car.getType_id());
						// RESULT_OK with the extras "name", "price" and "id" is what the caller
						// reads back.
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}
		});
	}

	@Click(R.id.action_back)
	public void click(View view) {
		switch (view.getId()) {
		case R.id.action_back:
			finish();
			break;
		}
	}

}
