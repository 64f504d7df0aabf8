/*
 * Drives a car rental order form: init reads the insurance, child-seat and service-fee rates and
 * the address lists from stored preferences, fills both spinners and writes starting amounts.
 * Every amount lives only as label text ending in the money suffix, so each recalculation (day
 * buttons, car choice, seat spinner, insurance box) parses the number back from the text before
 * that suffix and then calls setRentCountMoney to rebuild the total. The start time comes from a
 * date-time dialog limited by any saved order, and the car comes from a list screen returned
 * through onActivityResult. sendRent posts the collected Order asynchronously and reacts to the
 * result code.
 */
package com.meldenix.rentcar.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.meldenix.rentcar.R;
import com.meldenix.rentcar.bean.Address;
import com.meldenix.rentcar.bean.Common;
import com.meldenix.rentcar.bean.Order;
import com.meldenix.rentcar.bean.OrderListInfo;
import com.meldenix.rentcar.common.Constants;
import com.meldenix.rentcar.common.PreferencesUtil;
import com.meldenix.rentcar.common.Utils;
import com.meldenix.rentcar.net.OkHttp;
import com.meldenix.rentcar.net.TokenService_;
import com.meldenix.rentcar.view.DateTimePickerDialog1;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

/**
 * 添加订单
 */
@EActivity(R.layout.activity_addorder)
public class AddOrderAcitivty extends Activity implements AdapterView.OnItemSelectedListener {
    // 选择车型界面的标识
    private static final int REQUEST_CODE = 1;

    /**
     * 保险、儿童座椅、支付手续费的费用
     */
    private float INSURE, CHILDREN, SERVICE_FEE;

    /**
     * One parser serves the config object and both address lists read in init.
     */
    private Gson gson = new Gson();

    /**
     * Pickup addresses from the rentAddr preference; their address strings fill the pickup spinner
     * in the same order, so the spinner's selected text is what sendRent sends.
     */
    private ArrayList<Address> prefRentAddr;

    /**
     * Return addresses from the returnAddr preference, read the same way as the pickup list.
     */
    private ArrayList<Address> prefReturnAddr;

    @Bean
    Utils utils;

    @Bean
    PreferencesUtil pref;

    /**
     * Amount labels hold a number followed by the money suffix, and later reads cut the text at
     * that suffix, so each needs the suffix in its text before setRentCountMoney reads it;
     * rent_day holds a plain integer.
     */
    @ViewById
    TextView rent_gettime, rent_getType, rent_day, rent_getPrice, rent_getInsurance, rent_getService_fee, rent_getChild, rent_getCount;

    @ViewById
    Spinner rent_getaddrSpinner, rent_getChildSpinner;

    @ViewById
    CheckBox rent_getInsuranceBox;

    // 车辆id
    private int carID;

    /**
     * The rates must be read first, because the starting insurance and service-fee labels use
     * them, and all four amount labels must be written before the closing setRentCountMoney call
     * parses them.
     */
    @AfterViews
    public void init() {
        // 读取配置文件参数
        INSURE = Float.parseFloat(gson.fromJson(pref.getString("config"), Common.class).getInsurance());
        // As for the insurance rate, the config JSON is parsed afresh for each rate, and each rate
        // string must parse as a float or init fails with NumberFormatException.
        CHILDREN = Float.parseFloat(gson.fromJson(pref.getString("config"), Common.class).getChild_seat());
        SERVICE_FEE = Float.parseFloat(gson.fromJson(pref.getString("config"), Common.class).getService_fee());

        // Both lists are JSON arrays of Address; the string arrays below copy just their address
        // texts, index for index.
        prefRentAddr = gson.fromJson(pref.getString("rentAddr"), new TypeToken<ArrayList<Address>>() {}.getType());
        prefReturnAddr = gson.fromJson(pref.getString("returnAddr"), new TypeToken<ArrayList<Address>>() {}.getType());
        String[] getAddresss = new String[prefRentAddr.size()];
        String[] returnAddresss = new String[prefReturnAddr.size()];
        for (int i = 0; i < prefRentAddr.size(); i++) {
            getAddresss[i] = prefRentAddr.get(i).getAddress();
        }
        for (int i = 0; i < prefReturnAddr.size(); i++) {
            returnAddresss[i] = prefReturnAddr.get(i).getAddress();
        }

        // Seat options are 0 to 2, so the selected position equals the seat count; position 2
        // charges two seats per day.
        rent_getChildSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, new String[] { "0", "1", "2" }));
        rent_getaddrSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, getAddresss));

        // Only the seat spinner gets this listener, which reprices child seats; the pickup
        // spinner's choice is read only when sending.
        rent_getChildSpinner.setOnItemSelectedListener(this);

        // Starting amounts: car price, seat fee and total 0, insurance and service fee at their
        // rates. With an insurance rate of 50 the label shows 50.0 followed by the suffix.
        utils.setMoneyStyle("0", 0, "0".length(), rent_getPrice, getString(R.string.money_price_text));
        utils.setMoneyStyle(String.valueOf(INSURE), 0, String.valueOf(INSURE).length(), rent_getInsurance, getString(R.string.money_price_text));
        utils.setMoneyStyle(String.valueOf(SERVICE_FEE), 0, String.valueOf(SERVICE_FEE).length(), rent_getService_fee, getString(R.string.money_price_text));
        utils.setMoneyStyle("0", 0, "0".length(), rent_getChild, getString(R.string.money_price_text));
        utils.setMoneyStyle("0", 0, "0".length(), rent_getCount, getString(R.string.money_price_text));

        // With no car chosen the total starts as insurance plus service fee, e.g. 0 + 50.0 + 0 +
        // 10.0 = 60.0.
        setRentCountMoney();
    }

    /**
     * Each bound view id is routed through the switch below.
     */
    @Click({ R.id.rent_gettime, R.id.rent_getType, R.id.rent_add, R.id.rent_sub, R.id.btn_rent, R.id.action_back })
    public void click(View v) {
        switch (v.getId()) {
        // 返回
            case R.id.action_back:
                finish();
                break;
            // 租车时间
            case R.id.rent_gettime:
                selectRentDate();
                break;

            // 租车天数增加
            case R.id.rent_add:
                dayAdd();
                break;
            // 租车天数减少
            case R.id.rent_sub:
                daySub();
                break;
            // 跳到车辆列表进行选择
            case R.id.rent_getType:
                // The chosen car comes back through OnActivityResult, matched by REQUEST_CODE.
                startActivityForResult(new Intent(this, CarListActivity_.class), REQUEST_CODE);
                break;
            // 发送订单请求
            case R.id.btn_rent:
                sendRent();
                break;
            // 支付
            case R.id.btn_pay:
                PayActivity_.intent(AddOrderAcitivty.this).start();
                break;
        }
    }

    /**
     * 选择订单的租车日期
     */
    private void selectRentDate() {
        // 保存当前的系统时间
        Calendar calendar = Calendar.getInstance();
        // 将日历初始为系统时间
        final Calendar tempCalendar = Calendar.getInstance();

        // calendar becomes the dialog's starting time and tempCalendar the earliest time a pick
        // may have; msg names which limit a refused pick broke.
        String msg;
        // 如果本地保存过订单的信息
        if (!utils.isEmtity(pref.getString("rentDate"))) {
            // 取得已有订单的开始时间
            calendar.setTime(utils.strToDate(pref.getString("rentDate")));
            // 当前订单是已有订单的开始时间+租车天数
            calendar.add(Calendar.DATE, pref.getInt("rentDay", 0));
            // 如果当前订单的时间比系统的时间早
            if (calendar.getTimeInMillis() < new Date().getTime()) {
                // 把日历设为系统时间
                calendar.setTime(new Date());
                // A saved order already ended: both the shown start and the lower limit fall back
                // to now, and the check below then takes the now-based message.
                tempCalendar.setTime(new Date());
            }
            // 如果当前订单的开始时间比系统时间大
            if (calendar.getTimeInMillis() > new Date().getTime()) {
                // A proposed start still ahead of now means a saved order is running, so picks
                // before its end are refused and the message refers to that order. Otherwise it
                // refers to the current time.
                tempCalendar.setTime(calendar.getTime());
                msg = getString(R.string.orderdate_on_orderby_order_dialog_txt);
            } else {
                msg = getString(R.string.orderdate_on_orderby_nowdate_dialog_txt);
            }
        } else {
            // 如果本地没有保存订单则把日历设为系统时间
            calendar.setTime(new Date());
            tempCalendar.setTime(new Date());
            msg = getString(R.string.orderdate_on_orderby_nowdate_dialog_txt);
        }

        // Only the dialog's starting value moves 30 minutes on; tempCalendar keeps the lower
        // limit, so at 10:05 the dialog opens at 10:35 but a pick from 10:05 on is still accepted.
        calendar.add(Calendar.MINUTE, 30);

        // 利用日历控件进行时间的选择
        DateTimePickerDialog1 dialog1 = new DateTimePickerDialog1(
        // 传入上下文
                this,
                // 传入分别传入年、月、日、时、分
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                // 设置Dialog时间改变的监听
                new DateTimePickerDialog1.OnDateTimeSetListener() {
                    // The minute value is followed by a literal 0, so a minute value of 3 shows as
                    // 30. The text is parsed back and compared with tempCalendar; a pick before it
                    // shows msg and clears the field, which keeps sendRent from accepting it.
                    @Override
                    public void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
                        // 把用户选择日期赋给控件
                        rent_gettime.setText(year + "-" + utils.timeToTen(monthOfYear) + "-" + utils.timeToTen(dayOfMonth) + " " + utils.timeToTen(hourOfDay) + ":" + minute + "0");
                        // 如果用户选择的日期比系统时间小
                        if (utils.strToDate(rent_gettime.getText().toString()).compareTo(tempCalendar.getTime()) < 0) {
                            // 给用户提示
                            utils.showToast(msg);
                            // 把用户选择的时间清空
                            rent_gettime.setText("");
                        }
                    }
                });
        // 显示Dialog
        dialog1.show();
    }

    /**
     * 发送订单
     */
    private void sendRent() {
        // Time is checked before car type, so only the first missing choice is reported.
        String time = rent_gettime.getText().toString().trim();
        String type = rent_getType.getText().toString().trim();
        if (utils.isEmtity(time)) {
            utils.showToast(getString(R.string.isnot_selected_date_dialog_txt));
        } else if (utils.isEmtity(type)) {
            utils.showToast(getString(R.string.isnot_selected_cartype_dialog_txt));
        } else {
            Order order = new Order();
            // The order takes its values from the screen: days from the day label, pickup address
            // from the spinner's text, child seats as the spinner position.
            order.setDays(Integer.parseInt(rent_day.getText().toString()));
            order.setGet_time(rent_gettime.getText().toString());
            order.setGet_addr(rent_getaddrSpinner.getSelectedItem().toString());
            order.setChild_seat(rent_getChildSpinner.getSelectedItemPosition());
            // Insurance is sent as the label amount, so it is 0 when the box is unchecked and rate
            // times days when checked; the service fee is the flat config value, and carID stays 0
            // until a car is chosen.
            order.setInsurance(Float.parseFloat(rent_getInsurance.getText().toString().substring(0, rent_getInsurance.getText().toString().indexOf(getString(R.string.money_price_text)))));
            order.setService_fee(SERVICE_FEE);
            order.setCar_typeID(carID);

            utils.showLog(order.toString());
            // The post runs asynchronously; onBefore shows the progress indicator and onAfter
            // hides it, around whichever of onError or onResponse runs.
            OkHttp.postAsyn(AddOrderAcitivty.this, "order/postOrder.json", order, new OkHttp.ResultCallback<OrderListInfo>() {
                @Override
                public void onError(Request request, Exception e) {
                    // A failed request keeps the form open so the user can send again.
                    utils.showToast(getString(R.string.internet_isnot_ok_dialog_txt));
                }

                @Override
                public void onResponse(OrderListInfo res) {
                    utils.showLog(res.getResult().getResultCode());

                    String code = res.getResult().getResultCode();
                    // Success broadcasts two refresh intents and then closes the form.
                    if (Constants.RESULT_OK.equals(code)) {
                        // 发送广播刷新新的推送信息和消息数量
                        sendBroadcast(new Intent("com.meldenix.rentcar.PUSH_RECEIVER"));
                        // 通知订单列表、页面刷新新的数据
                        sendBroadcast(new Intent("com.meldenix.rentcar.ORDER_ADD"));
                        AddOrderAcitivty.this.finish();
                    } else if (Constants.ERROR_1.equals(code) || Constants.ERROR_2.equals(code) || Constants.ERROR_3.equals(code)) {
                        // The three expiry codes end the session: this form and the main activity
                        // close, login opens, and the token service is stopped through the
                        // application context.
                        utils.showToast(getString(R.string.useris_outdate_dialog_txt));
                        AddOrderAcitivty.this.finish();
                        MainActivity.instance.finish();
                        LoginActivity_.intent(AddOrderAcitivty.this).start();
                        // 登录过期关闭Token服务
                        TokenService_.intent(getApplicationContext()).stop();
                    } else {
                        // Any other code shows the server's description and leaves the form as it
                        // is.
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
     * 订单租车天数增加
     */
    private void dayAdd() {
        // The unit price is not stored, so it is recovered by dividing the shown price by the
        // current day count: 300.0 over 3 days gives 100.0, and 4 days then shows 400.0. Before a
        // car is chosen the price is 0 and stays 0.
        int day = Integer.parseInt(rent_day.getText().toString());
        float price = Float.parseFloat(rent_getPrice.getText().toString().substring(0, rent_getPrice.getText().toString().indexOf(getString(R.string.money_price_text)))) / day;
        day++;

        rent_day.setText(day + "");
        utils.setMoneyStyle(String.valueOf(day * price), 0, String.valueOf(day * price).length(), rent_getPrice, getString(R.string.money_price_text));
        // Insurance scales with days only while the box is checked; unchecked, its label stays 0.
        if (rent_getInsuranceBox.isChecked()) {
            utils.setMoneyStyle(String.valueOf(INSURE * day), 0, String.valueOf(INSURE * day).length(), rent_getInsurance, getString(R.string.money_price_text));
        }

        // Seat fee is rate times days times seat count: rate 20, 4 days and position 2 give 160.0.
        int childIndex = rent_getChildSpinner.getSelectedItemPosition();
        utils.setMoneyStyle(String.valueOf(CHILDREN * day * childIndex), 0, String.valueOf(CHILDREN * day * childIndex).length(), rent_getChild, getString(R.string.money_price_text));

        // Rebuilds the total from the rewritten labels.
        setRentCountMoney();
    }

    /**
     * 订单租车天数减少
     */
    private void daySub() {
        int day = Integer.parseInt(rent_day.getText().toString());
        float price = Float.parseFloat(rent_getPrice.getText().toString().substring(0, rent_getPrice.getText().toString().indexOf(getString(R.string.money_price_text)))) / day;
        // 最少租车一天
        if (day > 1) {
            day--;
            rent_day.setText(day + "");
        } else {
            utils.showToast(getString(R.string.daysub_toast_txt));
        }
        // Same repricing as dayAdd with the lowered day count, e.g. 400.0 over 4 days going back
        // to 3 days gives 300.0.
        utils.setMoneyStyle(String.valueOf(day * price), 0, String.valueOf(day * price).length(), rent_getPrice, getString(R.string.money_price_text));
        if (rent_getInsuranceBox.isChecked()) {
            utils.setMoneyStyle(String.valueOf(INSURE * day), 0, String.valueOf(INSURE * day).length(), rent_getInsurance, getString(R.string.money_price_text));
        }
        int childIndex = rent_getChildSpinner.getSelectedItemPosition();
        utils.setMoneyStyle(String.valueOf(CHILDREN * day * childIndex), 0, String.valueOf(CHILDREN * day * childIndex).length(), rent_getChild, getString(R.string.money_price_text));

        setRentCountMoney();
    }

    /**
     * 注解方式设置选车的回调
     */
    @OnActivityResult(REQUEST_CODE)
    public void OnActivityResult(int resultCode, Intent data) {
        // Only an accepted pick changes anything; a cancelled list screen leaves the car, price
        // and total as they were.
        if (resultCode == RESULT_OK) {
            int day = Integer.parseInt(rent_day.getText().toString());
            // 车辆类型
            String name = data.getStringExtra("name");
            // 车辆租价
            float price = data.getFloatExtra("price", 0);
            // Missing extras fall back to 0 for both id and price.
            carID = data.getIntExtra("id", 0);
            rent_getType.setText(name);
            // Price is the daily rate times current days, e.g. 120.0 for 3 days gives 360.0;
            // insurance and seat fees depend only on days and seats, so they stay as they are.
            utils.setMoneyStyle(String.valueOf(day * price), 0, String.valueOf(day * price).length(), rent_getPrice, getString(R.string.money_price_text));
            setRentCountMoney();
        }
    }

    /**
     * 设置控件的显示金额
     */
    private void setRentCountMoney() {
        // Each amount is the label text before the money suffix; a label without the suffix makes
        // indexOf return -1 and the substring call throw.
        float price = Float.parseFloat(rent_getPrice.getText().toString().substring(0, rent_getPrice.getText().toString().indexOf(getString(R.string.money_price_text))));
        float insure = Float.parseFloat(rent_getInsurance.getText().toString().substring(0, rent_getInsurance.getText().toString().indexOf(getString(R.string.money_price_text))));
        float child = Float.parseFloat(rent_getChild.getText().toString().substring(0, rent_getChild.getText().toString().indexOf(getString(R.string.money_price_text))));
        // Service fee is added flat, not per day: 400.0 + 200.0 + 160.0 + 10.0 gives 770.0.
        float count = price + insure + child + SERVICE_FEE;
        utils.setMoneyStyle(String.valueOf(count), 0, String.valueOf(count).length(), rent_getCount, getString(R.string.money_price_text));
    }

    /**
     * 当租车人数改变时计算租车总价格
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the seat spinner is handled; any other spinner falls to default and changes
        // nothing.
        switch (parent.getId()) {
            case R.id.rent_getChildSpinner:
                int day = Integer.parseInt(rent_day.getText().toString());
                // The position is the seat count, so switching to 1 seat over 3 days at rate 20
                // shows 60.0.
                utils.setMoneyStyle(String.valueOf(CHILDREN * day * position), 0, String.valueOf(CHILDREN * day * position).length(), rent_getChild, getString(R.string.money_price_text));

                setRentCountMoney();
                break;
            default:
                break;
        }
    }

    /**
     * Losing the selection leaves the fees as they were.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * 当勾选保险时计算总价格
     */
    @CheckedChange(R.id.rent_getInsuranceBox)
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking sets insurance to rate times current days and unchecking sets it to 0; either
        // way the total is rebuilt.
        int day = Integer.parseInt(rent_day.getText().toString());
        if (isChecked) {
            utils.setMoneyStyle(String.valueOf(INSURE * day), 0, String.valueOf(INSURE * day).length(), rent_getInsurance, getString(R.string.money_price_text));
        } else {
            utils.setMoneyStyle("0", 0, "0".length(), rent_getInsurance, getString(R.string.money_price_text));
        }
        setRentCountMoney();
    }

}
