/*
 * Shows the signed-in user's orders in a pull-to-refresh list, with total count, days and money
 * above it. init builds the adapter, then loads the first page; pull-down and the ORDER_ADD
 * broadcast clear the list and reload page one, while pull-up asks for nextPage and appends it.
 * getData is the single network path. Its callback stores paging state and totals in fields, then
 * either replaces the list through showUI or appends through updata. tempNextPage and n keep
 * repeated pull-ups from appending the same page twice. An expired-session result code sends the
 * user to login.
 */
package com.meldenix.rentcar.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Request;
import com.meldenix.rentcar.R;
import com.meldenix.rentcar.activity.LoginActivity_;
import com.meldenix.rentcar.activity.OrderInfoActivity_;
import com.meldenix.rentcar.bean.Order;
import com.meldenix.rentcar.bean.OrderListInfo;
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
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_order)
public class OrderFragment extends Fragment {
    @ViewById
    PullToRefreshListView list;
    @ViewById
    TextView count;
    @ViewById
    TextView days;
    @ViewById
    TextView money;
    /**
     * Backing list for the adapter. A refresh replaces this object instead of filling it, so the
     * adapter is rebuilt then.
     */
    private List<Order> data = new ArrayList<>();
    /**
     * nextPage and hasNext come from the last successful response; pull-up reads them before its
     * own response arrives.
     */
    private int nextPage;
    private boolean hasNext;
    /**
     * Holds the nextPage value recorded at the last append. A paged response carrying the same
     * nextPage is not appended. It starts at 1, and pull-down and ORDER_ADD reset it to 1.
     */
    private int tempNextPage = 1;
    int n = 0;//没有下一页时的加载次数
    private int countSize;
    private int countDay;
    private float countMoney;
    @Bean
    PreferencesUtil pref;
    @Bean
    Utils utils;
    private CommonAdapter adapter;

    @AfterViews
    public void init() {
        // BOTH enables pull-down (reload) and pull-up (next page).
        list.setMode(PullToRefreshBase.Mode.BOTH);
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                n = 0;
                tempNextPage = 1;
                // Zero the summary texts at once so stale totals are not shown while the reload is
                // in flight.
                count.setText(getString(R.string.count_txt) + "0" + getString(R.string.ci_txt));
                days.setText("0" + getString(R.string.day_txt));
                utils.setMoneyStyle(String.valueOf(0), 0, String.valueOf(0).length(), money, getString(R.string.money_price_text));
                data.clear();
                adapter.notifyDataSetChanged();
                getData("order/getOrders.json", true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getData("order/getOrders.json?pageNo=" + nextPage, false);
                // getData is asynchronous, so this hasNext is the value from the previous
                // response, not from the request just sent.
                if (hasNext == false) {
                    utils.showToast(getString(R.string.pull_to_refresh_from_bottom_refresh_not));
                }
            }
        });
        // showUI runs before any fetch so adapter is non-null by the time pull-down or ORDER_ADD
        // calls notifyDataSetChanged.
        showUI();
        getData("order/getOrders.json", true);
    }

    private void getData(String url, final boolean refresh) {
        OkHttp.getAsyn(getActivity(), url, new OkHttp.ResultCallback<OrderListInfo>() {
            @Override
            public void onError(Request request, Exception e) {
                // Callbacks can arrive after the fragment is detached; getString and getActivity
                // need it attached, so the result is dropped.
                if (!isAdded()) return;
                list.onRefreshComplete();
                utils.showToast(getString(R.string.internet_isnot_ok_dialog_txt));
            }

            @Override
            public void onResponse(OrderListInfo res) {
                if (!isAdded()) return;
                // Stop the refresh spinner on every reply, whatever the result code.
                list.onRefreshComplete();
                String code = res.getResult().getResultCode();
                if (Constants.RESULT_OK.equals(code)) {
                    if (res.getData() != null) {
                        hasNext = res.getData().isHasNext();
                        nextPage = res.getData().getNextPage();
                        countSize = res.getData().getTotalCount();
                        countDay = res.getTotal_days();
                        countMoney = res.getTotal_price();
                        if (refresh) {
                            // The adapter was built around the previous list object, so showUI
                            // builds a new one over this list and redraws the totals.
                            data = res.getData().getResult();
                            showUI();
                        } else {
                            // Append only when this nextPage differs from the one recorded at the
                            // last append; after a refresh tempNextPage is 1, so the first page-2
                            // reply (nextPage 3) is appended.
                            if (nextPage != tempNextPage)
                                updata(res.getData().getResult());
                        }
                    }

                } else if (Constants.ERROR_1.equals(code) || Constants.ERROR_2.equals(code) || Constants.ERROR_3.equals(code)) {
                    utils.showToast(getString(R.string.useris_outdate_dialog_txt));
                    // End the current screen, open login, then stop the token service through the
                    // application context.
                    getActivity().finish();
                    LoginActivity_.intent(getActivity()).start();
                    TokenService_.intent(getActivity().getApplicationContext()).stop();
                } else {
                    utils.showToast(res.getResult().getResultDesc());
                }
            }
        });
    }

    private void showUI() {
        adapter = new CommonAdapter<Order>(getActivity(), data, R.layout.orderlist_item) {
            @Override
            public void convert(View view, int position) {
                final Order order = data.get(position);
                TextView dateTxt = ViewHolder.get(view, R.id.date);
                // Shows the first ten characters of get_time; the value must be at least 10
                // characters long or substring throws.
                dateTxt.setText(order.getGet_time().substring(0, 10));
                TextView dayTxt = ViewHolder.get(view, R.id.day);
                dayTxt.setText(order.getDays() + getString(R.string.day_txt));

                TextView priceTxt = ViewHolder.get(view, R.id.price);
                // Status 5 shows the price as plain text; other statuses use the styled money text
                // over the whole price string.
                if (order.getStatus().intValue() == 5) {
                    priceTxt.setText(order.getPrice() + getString(R.string.money_price_text));
                } else {
                    utils.setMoneyStyle("" + order.getPrice(), 0, String.valueOf(order.getPrice()).length(), priceTxt, getString(R.string.money_price_text));
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OrderInfoActivity_.intent(getActivity()).orderId(order.getOrder_id()).start();
                    }
                });
                // The else branch resets the background so a reused row view does not keep the
                // status-4 highlight.
                if (order.getStatus().intValue() == 4) {
                    view.setBackgroundColor(getResources().getColor(R.color.order_gb));
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        };
        list.setAdapter(adapter);

        count.setText(getString(R.string.count_txt) + countSize + getString(R.string.ci_txt));
        days.setText(countDay + getString(R.string.day_txt));
        utils.setMoneyStyle(String.valueOf(countMoney), 0, String.valueOf(countMoney).length(), money, getString(R.string.money_price_text));
    }

    private void updata(ArrayList<Order> list) {
        // Counts replies with no next page since the last reset. Example: from n = 0, the last
        // page arrives with hasNext false, n becomes 1 and it is appended; a further pull-up makes
        // n 2 and nothing is added.
        if (hasNext == false) {
            n++;
        }
        if (n <= 1) {
            data.addAll(list);
            adapter.notifyDataSetChanged();
            count.setText(getString(R.string.count_txt) + countSize + getString(R.string.ci_txt));
            days.setText(countDay + getString(R.string.day_txt));
            utils.setMoneyStyle(String.valueOf(countMoney), 0, String.valueOf(countMoney).length(), money, getString(R.string.money_price_text));
            // Record the appended page so a reply with the same nextPage is skipped.
            tempNextPage = nextPage;
        }
    }

    @Receiver(actions = "com.meldenix.rentcar.ORDER_ADD")
    public void onReceive(Intent intent) {
        switch (intent.getAction()) {
            case "com.meldenix.rentcar.ORDER_ADD":
                // A new order reloads from the first page. n and tempNextPage are reset, as on
                // pull-down, so that later pages can be appended again.
                n = 0;
                tempNextPage = 1;
                data.clear();
                adapter.notifyDataSetChanged();
                getData("order/getOrders.json", true);
                break;
        }
    }
}
