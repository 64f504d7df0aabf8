/*
 * Runs the car-rental screen: a form for a new rental with a running cost total, and views for the
 * rent confirmation, the return request and the return confirmation of the user's current order.
 * initData loads prices and address lists from preferences, fills the spinners and starts the
 * order lookup. getOrderList and getOrderInfo take turns through the shared index n until they
 * find an order whose status is not 4 or 5. They store that order in preferences and call showUI,
 * which shows one of the four panels. The displayed money texts double as state: the day, seat and
 * insurance handlers parse them back to recompute the total.
 */
package com.meldenix.rentcar.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.meldenix.rentcar.R;
import com.meldenix.rentcar.activity.CarListActivity_;
import com.meldenix.rentcar.activity.LoginActivity_;
import com.meldenix.rentcar.activity.PayActivity_;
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
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;

/**
 * AndroidAnnotations inflates the layout and wires the annotated views, beans, click and checked
 * handlers, the activity-result handler and the broadcast receiver.
 */
@EFragment(R.layout.fragment_rent)
public class RentFragment extends Fragment implements AdapterView.OnItemSelectedListener{
    /**
     * Shared helper used here for money formatting, toasts, dialogs, the progress indicator, date
     * parsing and image loading.
     */
    @Bean
    Utils utils;
    /**
     * Spinners for the child-seat count, the pickup address, the return type and the return
     * address.
     */
    @ViewById
    Spinner rent_getChildSpinner,rent_getaddrSpinner,return_reTypeSpinner,return_addrSpinner;
    /**
     * The rent_ views belong to the new-rent form, rentc_ to the rent confirmation, return_ to the
     * return form and returnc_ to the return confirmation. Money views here hold
     * "<number><money_price_text>". Every parse below cuts the number at that suffix, so a text
     * without it makes indexOf return -1 and substring throw.
     */
    @ViewById
    TextView rent_gettime,rent_getPrice,rent_getType,rent_day,rent_getInsurance,rent_getChild,rent_getService_fee,rent_getCount,
            return_zhiding,returnc_zhiding,returnc_reType,returnc_addr,returnc_date,returnc_type,returnc_count,returnc_tv_confirmtext,
     return_date,return_price,return_type,return_day,return_reDate,rentc_addr,rentc_date,rentc_day,rentc_type,rentc_price,rentc_insure
            ,rentc_child,rentc_service_fee,rentc_count;
    /**
     * Each of these layouts is swapped with its matching RelativeLayout. clearData shows the
     * layout and hides the relative, and the status-2 or status-3 confirmation views reverse that.
     */
    @ViewById
    LinearLayout rentc_layout,returnc_layout;
    /**
     * The four main panels are shown one at a time: hidePanel hides all four before showUI or
     * getOrderList makes one visible. The zhiding panels show the assign fee.
     */
    @ViewById
    RelativeLayout rentc_relative,returnc_relative,return_zhidingPanel,returnc_zhidingPanel,rent_panel,rentComfirm_panel,
            return_panel,return_ConfirmPanel;
    /**
     * Shows the first image URL of the rented car type in the rent confirmation.
     */
    @ViewById
    ImageView rentc_img;
    /**
     * clearData resets it to checked, and while unchecked the insurance figure is 0.
     */
    @ViewById
    CheckBox rent_getInsuranceBox;
    /**
     * clearData hides it, and it is shown only for an unpaid order in status 2 or 3.
     */
    @ViewById
    Button btn_pay;
    /**
     * Holds the JSON for "config", "rentAddr" and "returnAddr", plus the current order's
     * "orderId", "status", "rentDay" and "rentDate".
     */
    @Bean
    PreferencesUtil pref;
    //服务费，儿童座，保险，指定，
    private float SERVICE_FEE,CHILDREN,INSURE,ASSIGN;
    /**
     * Car type id returned by the car list (0 if the extra is missing), sent as car_typeID by
     * sendRent.
     */
    private int carID;
    /**
     * Pickup and return addresses parsed by initData, used only to build the address spinner
     * arrays.
     */
    private ArrayList<Common> prefRentAddr;
    private ArrayList<Common> prefReturnAddr;
    /**
     * A single Gson instance made in the constructor and reused for every preference read.
     */
    private Gson gson;
    /**
     * Order total passed to PayActivity_. It is set for an unpaid status 2 or 3 order.
     */
    private String price;
    /**
     * Android recreates fragments through this public no-argument constructor, so state is set up
     * here rather than through arguments.
     */
    public RentFragment(){
        gson = new Gson();
    }
    /**
     * Only writes zeroes with the currency suffix. Prices, addresses and the order lookup come
     * from initData, which in this class runs on the UPDATA_ORDERINFO broadcast.
     */
    @AfterViews
    public void init(){
        utils.setMoneyStyle("0", 0, "0".length(), rent_getPrice,getString(R.string.money_price_text));
        utils.setMoneyStyle("0", 0, "0".length(), rent_getChild,getString(R.string.money_price_text));
        utils.setMoneyStyle("0", 0, "0".length(), rent_getService_fee, getString(R.string.money_price_text));
        utils.setMoneyStyle("0", 0, "0".length(), rent_getCount, getString(R.string.money_price_text));
        utils.setMoneyStyle("0", 0, "0".length(), rentc_child, getString(R.string.money_price_text));
    }
    /**
     * Needs "config", "rentAddr" and "returnAddr" in preferences beforehand. Each fee is parsed
     * from a string field of the config, and a non-numeric value throws NumberFormatException. The
     * same config JSON is parsed again for each of the four fees.
     */
    private void initData() {
        INSURE = Float.parseFloat(gson.fromJson(pref.getString("config"),Common.class).getInsurance());
        CHILDREN = Float.parseFloat(gson.fromJson(pref.getString("config"), Common.class).getChild_seat());
        ASSIGN = Float.parseFloat(gson.fromJson(pref.getString("config"), Common.class).getAssign());
        SERVICE_FEE = Float.parseFloat(gson.fromJson(pref.getString("config"), Common.class).getService_fee());
        // Insurance is shown at the one-day rate, which matches the day count because onReceive
        // runs clearData, setting rent_day to "1", before this method.
        utils.setMoneyStyle(String.valueOf(INSURE), 0, String.valueOf(INSURE).length(), rent_getInsurance,getString(R.string.money_price_text));
        utils.setMoneyStyle(String.valueOf(SERVICE_FEE), 0, String.valueOf(SERVICE_FEE).length(), rent_getService_fee,getString(R.string.money_price_text));
        // The assign fee is shown on both the return form and the return confirmation.
        utils.setMoneyStyle(String.valueOf(ASSIGN), 0, String.valueOf(ASSIGN).length(), return_zhiding,getString(R.string.money_price_text));
        utils.setMoneyStyle(String.valueOf(ASSIGN), 0, String.valueOf(ASSIGN).length(), returnc_zhiding,getString(R.string.money_price_text));
        // A TypeToken is needed because Gson cannot get the element type of a generic list from
        // the raw class.
        prefRentAddr = gson.fromJson(pref.getString("rentAddr"),new TypeToken<ArrayList<Common>>(){}.getType());
        prefReturnAddr = gson.fromJson(pref.getString("returnAddr"),new TypeToken<ArrayList<Common>>(){}.getType());
        // The arrays keep the stored order of the addresses. The text of the selected item is what
        // sendRent and sendReturn send as the address.
        String [] getAddresss = new String[prefRentAddr.size()];
        String [] returnAddresss = new String[prefReturnAddr.size()];
        for (int i = 0; i < prefRentAddr.size(); i++) {
            getAddresss[i] = prefRentAddr.get(i).getAddress();
        }
        for (int i = 0; i < prefReturnAddr.size(); i++) {
            returnAddresss[i] = prefReturnAddr.get(i).getAddress();
        }
        // Positions 0, 1 and 2 equal the seat count, so the position is used directly as the count
        // in the cost and in order.setChild_seat.
        rent_getChildSpinner.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, new String[]{"0","1","2"}));
        rent_getaddrSpinner.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, getAddresss));
        // This adapter has only one entry, so the selected position is 0. sendReturn sends
        // position 0 as return type 2, and showReturnComfirmUI shows type 2 as 上门还车.
        return_reTypeSpinner.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, new String[]{"上门还车"}));
        return_addrSpinner.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, returnAddresss));
        rent_getChildSpinner.setOnItemSelectedListener(this);
        return_reTypeSpinner.setOnItemSelectedListener(this);
        // The total is set again with the fees just loaded before the lookup starts. getOrderList
        // reads n from wherever it stands, so callers reset n to 0 first.
        setRentCountMoney();
        getOrderList();
    }
    /**
     * Links the car-list launch in click to the OnActivityResult handler below.
     */
    private static final int REQUEST_CODE = 1;
    @Click({R.id.rent_gettime,R.id.rent_add,R.id.rent_sub,R.id.rent_getType,R.id.btn_rent,R.id.btn_pay,R.id.return_reDate,R.id.btn_return})
    public void click(View v){
        switch (v.getId()){
            case R.id.rent_gettime:
                selectRentDate();
                break;
            case R.id.rent_add:
                dayAdd();
                break;
            case R.id.rent_sub:
                daySub();
                break;
            case R.id.rent_getType:
                startActivityForResult(new Intent(getActivity(), CarListActivity_.class), REQUEST_CODE);
                break;
            case R.id.btn_rent:
                sendRent();
                break;
            case R.id.btn_pay:
                // Pays the order stored under "orderId" using the price field. Both are set only
                // when an unpaid order has been displayed.
                PayActivity_.intent(this).orderID(pref.getString("orderId")).price(price).start();
                break;
            case R.id.return_reDate:
                selectReturnDate();
                break;
            case R.id.btn_return:
                sendReturn();
                break;
            default:
                break;
        }
    }

    /**
     * The earliest allowed start is the end of the stored order (rentDate plus rentDay days) if
     * that is still ahead, otherwise now. Example: rentDate two days ago and rentDay 5 give an end
     * three days ahead. That is later than now, so tempCalendar takes it and the order-based
     * message is chosen.
     */
    private void selectRentDate() {
        Calendar calendar = Calendar.getInstance();
        Calendar tempCalendar = Calendar.getInstance();
        String msg;
        // rentDate is cleared to null by getOrderList when no active order exists, and then the
        // start is simply now.
        if (!utils.isEmtity(pref.getString("rentDate"))) {
            calendar.setTime(utils.strToDate(pref.getString("rentDate")));
            calendar.add(Calendar.DAY_OF_MONTH, pref.getInt("rentDay", 0));
            // An end already in the past moves both calendars to now. The next check then fails,
            // and the now-based message is used.
            if (calendar.getTimeInMillis() < new Date().getTime()) {
                calendar.setTime(new Date());
                tempCalendar.setTime(new Date());
            }
            if (calendar.getTimeInMillis() > new Date().getTime()) {
                tempCalendar.setTime(calendar.getTime());
                msg = getString(R.string.orderdate_on_orderby_order_dialog_txt);
            }else{
                msg = getString(R.string.orderdate_on_orderby_nowdate_dialog_txt);
            }
        }else{
            calendar.setTime(new Date());
            tempCalendar.setTime(new Date());
            msg = getString(R.string.orderdate_on_orderby_nowdate_dialog_txt);
        }
        // The picker opens 30 minutes after the chosen start. tempCalendar holds the end of the
        // stored order while it is ahead of now, else now, and any pick earlier than it is
        // rejected and the field is cleared.
        calendar.add(Calendar.MINUTE, 30);
        DateTimePickerDialog1 dialog = new DateTimePickerDialog1(getActivity(),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                new DateTimePickerDialog1.OnDateTimeSetListener(){

                    @Override
                    public void onDateTimeSet(int year, int monthOfYear,
                                              int dayOfMonth, int hourOfDay, int minute) {
                        // The picked values are written as text and parsed back by utils.strToDate
                        // for the check. The text format written here and the one strToDate reads
                        // must stay in step.
                        rent_gettime.setText(year+"-"+utils.timeToTen(monthOfYear)+"-"+utils.timeToTen(dayOfMonth)+" "+utils.timeToTen(hourOfDay)+":"+minute+"0");
                        if (utils.strToDate(rent_gettime.getText().toString()).compareTo(tempCalendar.getTime()) < 0) {
                            utils.showToast(msg);
                            rent_gettime.setText("");
                        }
                    }
                });
        dialog.show();
    }
    /**
     * return_date holds the pickup time and return_day holds "N" plus the day suffix, both written
     * by showReturnUI. Example: pickup T with "3天" gives tempCalendar = T and calendar = T + 3
     * days. A pick before T is rejected and cleared, and a pick after T + 3 days is kept but
     * warned about extra fees.
     */
    private void selectReturnDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(utils.strToDate(return_date.getText().toString()));
        Calendar tempCalendar = Calendar.getInstance();
        tempCalendar.setTime(utils.strToDate(return_date.getText().toString()));
        // The day count is cut at R.string.day_txt, while showReturnUI writes the literal "天".
        // Both must be the same text, or indexOf returns -1.
        calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(return_day.getText().toString().substring(0,return_day.getText().toString().indexOf(getString(R.string.day_txt)))));
        DateTimePickerDialog1 dialog = new DateTimePickerDialog1(getActivity(),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                new DateTimePickerDialog1.OnDateTimeSetListener() {

                    @Override
                    public void onDateTimeSet(int year, int monthOfYear,
                                              int dayOfMonth, int hourOfDay, int minute) {
                        return_reDate.setText(year + "-" + utils.timeToTen(monthOfYear) + "-" + utils.timeToTen(dayOfMonth) + " " + utils.timeToTen(hourOfDay) + ":" + minute + "0");
                        calendar.set(Calendar.SECOND, 0);
                        if (utils.strToDate(return_reDate.getText().toString()).compareTo(tempCalendar.getTime()) < 0) {
                            utils.showToast(getString(R.string.return_time_orderby_three_minute));
                            return_reDate.setText("");
                        }else if (utils.strToDate(return_reDate.getText().toString()).compareTo(calendar.getTime()) > 0) {
                            utils.showToast("您的还车时间超出了预定时间,可能产生额外费用!");
                        }
                    }
                });
        dialog.show();
    }

    /**
     * Checks the date before the car type and stops at the first one missing. Insurance is read
     * from its displayed text, so it is 0 when the box is unchecked and INSURE × days when
     * checked.
     */
    private void sendRent() {
        String time = rent_gettime.getText().toString().trim();
        String type = rent_getType.getText().toString().trim();
        if (utils.isEmtity(time)) {
            utils.showToast(getString(R.string.isnot_selected_date_dialog_txt));
        }else if (utils.isEmtity(type)) {
            utils.showToast(getString(R.string.isnot_selected_cartype_dialog_txt));
        }else{
            Order order = new Order();
            order.setDays(Integer.parseInt(rent_day.getText().toString()));
            order.setGet_time(rent_gettime.getText().toString());
            order.setGet_addr(rent_getaddrSpinner.getSelectedItem().toString());
            // The spinner position is the seat count, as set up in initData.
            order.setChild_seat(rent_getChildSpinner.getSelectedItemPosition());
            order.setInsurance(Float.parseFloat(rent_getInsurance.getText().toString().substring(0, rent_getInsurance.getText().toString().indexOf(getString(R.string.money_price_text)))));
            order.setService_fee(SERVICE_FEE);
            order.setCar_typeID(carID);
            // On success n is reset and the list reloaded, so the new order decides which panel
            // shows, and an ORDER_ADD broadcast is sent.
            OkHttp.postAsyn(getActivity(),"order/postOrder.json",order, new OkHttp.ResultCallback<OrderListInfo>() {
                @Override
                public void onError(Request request, Exception e) {
                    // Callbacks can arrive after the fragment is detached, when getString or
                    // getActivity would fail. This guard appears in every network callback in the
                    // class.
                    if (!isAdded()) return;
                    utils.showToast(getString(R.string.internet_isnot_ok_dialog_txt));
                }

                @Override
                public void onResponse(OrderListInfo res) {
                    if (!isAdded()) return;
                    String code = res.getResult().getResultCode();
                    if (Constants.RESULT_OK.equals(code)) {
                        utils.showDialog(getString(R.string.order_send_success_dialog_txt));
                        n = 0;
                        getOrderList();
                        getActivity().sendBroadcast(new Intent("com.meldenix.rentcar.ORDER_ADD"));
                    }else if (Constants.ERROR_1.equals(code) || Constants.ERROR_2.equals(code)|| Constants.ERROR_3.equals(code)) {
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
    /**
     * Needs "orderId" in preferences, which getOrderInfo stores when it finds an active order.
     */
    private void sendReturn() {
        String time = return_reDate.getText().toString().trim();
        // Position 1 is sent as return type 1 and every other position as 2.
        int reType = return_reTypeSpinner.getSelectedItemPosition()==1?1:2;
        if (utils.isEmtity(time)) {
            utils.showToast(getString(R.string.please_selected_returndate_dialog_txt));
        }else{
            Order order = new Order();
            order.setOrder_id(pref.getString("orderId"));
            order.setReturn_type(reType);
            order.setReturn_addr(return_addrSpinner.getSelectedItem().toString());
            order.setReturn_time(return_reDate.getText().toString());
            // On success the list is reloaded from index 0, so the panel follows the order's new
            // status.
            OkHttp.postAsyn(getActivity(),"order/updateOrder.json",order, new OkHttp.ResultCallback<OrderListInfo>() {
                @Override
                public void onError(Request request, Exception e) {
                    if (!isAdded()) return;
                    utils.showToast(getString(R.string.internet_isnot_ok_dialog_txt));
                }

                @Override
                public void onResponse(OrderListInfo res) {
                    if (!isAdded()) return;
                    String code = res.getResult().getResultCode();
                    if (Constants.RESULT_OK.equals(code)) {
                        utils.showDialog(getString(R.string.return_order_success_dialog_txt));
                        n = 0;
                        getOrderList();
                    }else if (Constants.ERROR_1.equals(code) || Constants.ERROR_2.equals(code)|| Constants.ERROR_3.equals(code)) {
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
    /**
     * The per-day car price comes from dividing the shown car price by the current day count.
     * Example: "300" over 3 days gives 100. The count becomes 4, and the car price shows 400.
     */
    private void dayAdd() {
        int day = Integer.parseInt(rent_day.getText().toString());
        float price = (Float.parseFloat(rent_getPrice.getText().toString().substring(0,rent_getPrice.getText().toString().indexOf(getString(R.string.money_price_text)))))/day;
        rent_day.setText(""+(++day));
        utils.setMoneyStyle(String.valueOf(day * price), 0, String.valueOf(day * price).length(), rent_getPrice,getString(R.string.money_price_text));
        // Insurance is rescaled only when checked. An unchecked box keeps its 0.
        if (rent_getInsuranceBox.isChecked()) {
            utils.setMoneyStyle(String.valueOf(INSURE * day), 0, String.valueOf(INSURE * day).length(), rent_getInsurance,getString(R.string.money_price_text));
        }
        int childIndex = rent_getChildSpinner.getSelectedItemPosition();
        // Child-seat cost is CHILDREN × days × seats. For example, 20 × 4 × 2 = 160.
        utils.setMoneyStyle(String.valueOf(CHILDREN * day * childIndex), 0, String.valueOf(CHILDREN * day * childIndex).length(), rent_getChild,getString(R.string.money_price_text));
        setRentCountMoney();
    }
    /**
     * At one day the count stays at 1 and a toast is shown. The figures below are still rewritten
     * with the unchanged day, so they keep their values.
     */
    private void daySub() {
        int day = Integer.parseInt(rent_day.getText().toString());
        float price = (Float.parseFloat(rent_getPrice.getText().toString().substring(0,rent_getPrice.getText().toString().indexOf(getString(R.string.money_price_text)))))/day;
        if (day > 1) {
            rent_day.setText(""+(--day));
        }else{
            utils.showToast(getString(R.string.daysub_toast_txt));
        }
        utils.setMoneyStyle(String.valueOf(day * price), 0, String.valueOf(day * price).length(), rent_getPrice,getString(R.string.money_price_text));
        if (rent_getInsuranceBox.isChecked()) {
            utils.setMoneyStyle(String.valueOf(INSURE * day), 0, String.valueOf(INSURE * day).length(), rent_getInsurance,getString(R.string.money_price_text));
        }
        int childIndex = rent_getChildSpinner.getSelectedItemPosition();
        utils.setMoneyStyle(String.valueOf(CHILDREN * day * childIndex), 0, String.valueOf(CHILDREN * day * childIndex).length(), rent_getChild,getString(R.string.money_price_text));
        setRentCountMoney();
    }
    /**
     * The car list returns the name, a per-day price and the car id. Example: 2 days at 150 shows
     * a car price of 300. Insurance and child-seat cost are left as they are.
     */
    @OnActivityResult(REQUEST_CODE)
    public void OnActivityResult(int resultCode,Intent data){
        if (resultCode == Activity.RESULT_OK) {
            int day = Integer.parseInt(rent_day.getText().toString());
            String name = data.getStringExtra("name");
            float price = data.getFloatExtra("price", 0);
            carID = data.getIntExtra("id", 0);
            rent_getType.setText(name);
            utils.setMoneyStyle(String.valueOf(day * price), 0, String.valueOf(day * price).length(), rent_getPrice,getString(R.string.money_price_text));
            setRentCountMoney();
        }
    }
    /**
     * Car price, insurance and child cost are read back from their texts. The total adds the
     * config service fee, for example 300 + 60 + 40 + 20 = 420.
     */
    private void setRentCountMoney() {
        float price = Float.parseFloat(rent_getPrice.getText().toString().substring(0,rent_getPrice.getText().toString().indexOf(getString(R.string.money_price_text))));
        float insure = Float.parseFloat(rent_getInsurance.getText().toString().substring(0,rent_getInsurance.getText().toString().indexOf(getString(R.string.money_price_text))));
        float child = Float.parseFloat(rent_getChild.getText().toString().substring(0,rent_getChild.getText().toString().indexOf(getString(R.string.money_price_text))));
        float count = price+insure+child+SERVICE_FEE;
        utils.setMoneyStyle(String.valueOf(count), 0, String.valueOf(count).length(), rent_getCount,getString(R.string.money_price_text));
    }

    /**
     * The child spinner rescales the seat cost for the current day count. The return-type spinner
     * shows the assign-fee panel only for position 1.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.rent_getChildSpinner:
                int day = Integer.parseInt(rent_day.getText().toString());
                utils.setMoneyStyle(String.valueOf(CHILDREN * day * position), 0, String.valueOf(CHILDREN * day * position).length(), rent_getChild,getString(R.string.money_price_text));
                setRentCountMoney();
                break;
            case R.id.return_reTypeSpinner:
                if (position==1) {
                    return_zhidingPanel.setVisibility(View.VISIBLE);
                }else{
                    return_zhidingPanel.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
    /**
     * The handler also fires when clearData calls setChecked(true) on an unchecked box. It then
     * reads rent_day, which clearData has already set to "1".
     */
    @CheckedChange(R.id.rent_getInsuranceBox)
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int day = Integer.parseInt(rent_day.getText().toString());
        if (isChecked) {
            utils.setMoneyStyle(String.valueOf(INSURE * day), 0, String.valueOf(INSURE * day).length(), rent_getInsurance,getString(R.string.money_price_text));
        } else {
            utils.setMoneyStyle("0", 0, "0".length(), rent_getInsurance,getString(R.string.money_price_text));
        }
        setRentCountMoney();
    }
    /**
     * Fetches the whole list, then fetches order n and advances n. getOrderInfo calls this again
     * for a status 4 or 5 order, so each skip refetches the list. Example: [A status 5, B status
     * 2] fetches A (n=1), refetches, fetches B (n=2) and shows B.
     */
    private void getOrderList() {
        OkHttp.getAsyn(getActivity(),"order/getOrders.json", new OkHttp.ResultCallback<OrderListInfo>() {
            @Override
            public void onError(Request request, Exception e) {
                if (!isAdded()) return;
                utils.showToast(getString(R.string.internet_isnot_ok_dialog_txt));
            }

            @Override
            public void onResponse(OrderListInfo info) {
                if (!isAdded()) return;
                String code = info.getResult().getResultCode();
                if (Constants.RESULT_OK.equals(code)) {
                    // A null data block is handled like running past the end of the list: no
                    // active order.
                    if (null != info.getData() && info.getData().getResult().size() >= 0) {
                        if (n < info.getData().getResult().size()) {
                            getOrderInfo(info.getData().getResult().get(n).getOrder_id());
                            n++;
                        }else{
                            // With no active order, the new-rent form is shown. The stored order
                            // is cleared, so selectRentDate starts from now.
                            hidePanel();
                            rent_panel.setVisibility(View.VISIBLE);
                            pref.putString("orderId", null);
                            pref.putInt("status", 0);
                            pref.putInt("rentDay", 0);
                            pref.putString("rentDate", null);
                        }
                    }else{
                        hidePanel();
                        rent_panel.setVisibility(View.VISIBLE);
                        pref.putString("orderId", null);
                        pref.putInt("status", 0);
                        pref.putInt("rentDay", 0);
                        pref.putString("rentDate", null);
                    }
                }else if (Constants.ERROR_1.equals(code) || Constants.ERROR_2.equals(code)|| Constants.ERROR_3.equals(code)) {
                    utils.showToast(getString(R.string.useris_outdate_dialog_txt));
                    getActivity().finish();
                    LoginActivity_.intent(getActivity()).start();
                    TokenService_.intent(getActivity().getApplicationContext()).stop();
                }else{
                    utils.showToast(info.getResult().getResultDesc());
                }
            }
        });
    }
    /**
     * Cursor into the server's order list for the lookup chain. It is shared by getOrderList and
     * getOrderInfo, and must be reset to 0 before each new lookup.
     */
    int n = 0;
    /**
     * The order id is appended to the query string as given.
     */
    private void getOrderInfo(final String orderId) {
        OkHttp.getAsyn(getActivity(),"order/getSingleOrder.json?order_id="+orderId, new OkHttp.ResultCallback<Order>() {
            @Override
            public void onError(Request request, Exception e) {
                if (!isAdded()) return;
                utils.showToast(getString(R.string.internet_isnot_ok_dialog_txt));
            }

            @Override
            public void onResponse(Order order) {
                if (!isAdded()) return;
                String code = order.getResult().getResultCode();
                if (Constants.RESULT_OK.equals(code)) {
                    // Orders in status 4 or 5 are passed over, and the lookup continues with the
                    // next index.
                    if (order.getStatus()==4 || order.getStatus()==5) {
                        getOrderList();
                    }else{
                        // Stores the order that selectRentDate, sendReturn and the pay button read
                        // later.
                        pref.putString("orderId", order.getOrder_id());
                        pref.putInt("status", order.getStatus());
                        pref.putInt("rentDay", order.getDays());
                        pref.putString("rentDate", order.getGet_time());
                        showUI(order);
                    }
                }else if (Constants.ERROR_1.equals(code) || Constants.ERROR_2.equals(code)|| Constants.ERROR_3.equals(code)) {
                    utils.showToast(getString(R.string.useris_outdate_dialog_txt));
                    getActivity().finish();
                    LoginActivity_.intent(getActivity()).start();
                    TokenService_.intent(getActivity().getApplicationContext()).stop();
                }else{
                    utils.showToast(order.getResult().getResultDesc());
                }
            }
        });
    }

    /**
     * Status 1 and unpaid status 2 go to the rent confirmation. Paid status 2 goes to the return
     * confirmation if a return time is set, otherwise to the return form. Status 3 goes to the
     * return confirmation. Any other status leaves the panels unchanged.
     */
    private void showUI(Order order) {
        switch (order.getStatus()) {
            case 1:
                hidePanel();
                rentComfirm_panel.setVisibility(View.VISIBLE);
                showRentComfirmUI(order);
                break;
            case 2:
                hidePanel();
                if (order.getIsPay()==1) {
                    if (!TextUtils.isEmpty(order.getReturn_time())) {
                        return_ConfirmPanel.setVisibility(View.VISIBLE);
                        showReturnComfirmUI(order);
                    }else{
                        return_panel.setVisibility(View.VISIBLE);
                        showReturnUI(order);
                    }
                }else{
                    rentComfirm_panel.setVisibility(View.VISIBLE);
                    showRentComfirmUI(order);
                }
                break;
            case 3:
                hidePanel();
                return_ConfirmPanel.setVisibility(View.VISIBLE);
                showReturnComfirmUI(order);
                break;
            default:
                break;
        }
    }

    /**
     * Writes the pickup time and "N天" that selectReturnDate parses back.
     */
    private void showReturnUI(Order order) {
        return_type.setText(order.getCarTypeObj().getType_name());
        return_day.setText(order.getDays()+"天");
        utils.setMoneyStyle(String.valueOf(order.getPrice()), 0, String.valueOf(order.getPrice()).length(), return_price, getString(R.string.money_price_text));
        return_date.setText(order.getGet_time());
    }

    /**
     * Return type 1 shows 指定地点, and any other value shows 上门还车. The assign panel shows only for a
     * positive assign cost. In status 3 an unpaid order gets the pay button, and a paid one gets
     * the confirmation text.
     */
    private void showReturnComfirmUI(Order order) {
        returnc_type.setText(order.getCarTypeObj().getType_name());
        utils.setMoneyStyle(String.valueOf(order.getPrice()), 0, String.valueOf(order.getPrice()).length(), returnc_count, getString(R.string.money_price_text));
        returnc_reType.setText(order.getReturn_type()==1?"指定地点":"上门还车");
        returnc_addr.setText(order.getReturn_addr());
        returnc_date.setText(order.getReturn_time());
        if (order.getAssign_costs()>0) {
            returnc_zhidingPanel.setVisibility(View.VISIBLE);
        }else{
            returnc_zhidingPanel.setVisibility(View.GONE);
        }
        if (order.getStatus()==3) {
            if (order.getIsPay()==0) {
                btn_pay.setVisibility(View.VISIBLE);
                price = String.valueOf(order.getPrice());
            }else{
                returnc_tv_confirmtext.setVisibility(View.VISIBLE);
            }
            returnc_layout.setVisibility(View.GONE);
            returnc_relative.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seat count uses the ge_txt suffix, not the money suffix. The car image is the first URL,
     * so an empty image list would throw.
     */
    private void showRentComfirmUI(Order order) {
        rentc_addr.setText(order.getGet_addr());
        rentc_date.setText(order.getGet_time());
        rentc_day.setText(order.getDays()+getString(R.string.day_txt));
        rentc_type.setText(order.getCarTypeObj().getType_name());
        utils.setMoneyStyle(String.valueOf(order.getCar_costs()), 0, String.valueOf(order.getCar_costs()).length(), rentc_price, getString(R.string.money_price_text));
        utils.setMoneyStyle(String.valueOf(order.getInsurance()), 0, String.valueOf(order.getInsurance()).length(), rentc_insure, getString(R.string.money_price_text));
        utils.setMoneyStyle(String.valueOf(order.getChild_seat()), 0, String.valueOf(order.getChild_seat()).length(), rentc_child, getString(R.string.ge_txt));
        utils.setMoneyStyle(String.valueOf(order.getService_fee()), 0, String.valueOf(order.getService_fee()).length(), rentc_service_fee, getString(R.string.money_price_text));
        utils.setMoneyStyle(String.valueOf(order.getPrice()), 0, String.valueOf(order.getPrice()).length(), rentc_count, getString(R.string.money_price_text));
        utils.imageLoader(order.getCarTypeObj().getImg_url().get(0), rentc_img);
        // Status 2 swaps in the relative layout. The pay button shows only while unpaid.
        if (order.getStatus()==2) {
            if (order.getIsPay()==0) {
                btn_pay.setVisibility(View.VISIBLE);
                // The order total is kept for the pay button, here and in showReturnComfirmUI,
                // whenever an order is unpaid.
                price = String.valueOf(order.getPrice());
            }
            rentc_layout.setVisibility(View.GONE);
            rentc_relative.setVisibility(View.VISIBLE);
        }
    }
    /**
     * All four panels are hidden, so only one is visible after a caller shows one.
     */
    private void hidePanel() {
        rent_panel.setVisibility(View.GONE);
        rentComfirm_panel.setVisibility(View.GONE);
        return_panel.setVisibility(View.GONE);
        return_ConfirmPanel.setVisibility(View.GONE);
    }
    /**
     * UPDATA_ORDERINFO resets the form and reloads config, addresses and the order. PUSH_RECEIVER
     * resets the form and reloads only the order.
     */
    @Receiver(actions = {"com.meldenix.rentcar.UPDATA_ORDERINFO", "com.meldenix.rentcar.PUSH_RECEIVER"})
    public void onReceive(Intent intent){
        switch (intent.getAction()) {
            case "com.meldenix.rentcar.UPDATA_ORDERINFO":
                // clearData runs before initData. Its total uses the previous SERVICE_FEE (0
                // before the first load), and initData then sets the total again with the new
                // fees.
                clearData();
                n = 0;
                initData();
                break;
            case "com.meldenix.rentcar.PUSH_RECEIVER":
                utils.showLog("收到广播");
                clearData();
                n = 0;
                getOrderList();
                break;
            default:
                break;
        }
    }
    /**
     * Returns the rent form to one day, insurance checked and no seats. The confirmation views go
     * back to their default layouts. The visible panel is left for getOrderList to choose.
     */
    private void clearData() {
        btn_pay.setVisibility(View.GONE);
        rent_gettime.setText("");
        rent_getType.setText("");
        utils.setMoneyStyle("0",0,"0".length(), rent_getPrice,getString(R.string.money_price_text));
        rent_day.setText("1");
        // rent_day is set first because the checked-change handler this may trigger parses it.
        rent_getInsuranceBox.setChecked(true);
        rent_getChildSpinner.setSelection(0);
        int day = Integer.parseInt(rent_day.getText().toString());
        utils.setMoneyStyle(String.valueOf(INSURE * day), 0, String.valueOf(INSURE * day).length(), rent_getInsurance,getString(R.string.money_price_text));
        int childIndex = rent_getChildSpinner.getSelectedItemPosition();
        utils.setMoneyStyle(String.valueOf(CHILDREN * day * childIndex), 0, String.valueOf(CHILDREN * day * childIndex).length(), rent_getChild,getString(R.string.money_price_text));
        setRentCountMoney();
        return_reDate.setText("");
        rentc_relative.setVisibility(View.GONE);
        rentc_layout.setVisibility(View.VISIBLE);

        returnc_layout.setVisibility(View.VISIBLE);
        returnc_relative.setVisibility(View.GONE);
        returnc_tv_confirmtext.setVisibility(View.GONE);
    }
}
