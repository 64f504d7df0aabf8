/*
 * Robolectric tests of the order list tab and the order detail screen against the test backend.
 * Orders are placed and moved through statuses on the backend first, and then the screens are
 * opened and driven. pull triggers the list through the refresh listener the fragment registered,
 * reached by reflection, and rows reads only the data rows by stripping the header wrapper. The
 * detail tests follow one order's title and its close and pay buttons across statuses, payment and
 * cancellation, and the last test checks the list keeps working across failed loads and a
 * destroyed screen.
 */
package com.meldenix.rentcar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meldenix.rentcar.activity.MainActivity_;
import com.meldenix.rentcar.activity.OrderInfoActivity_;
import com.meldenix.rentcar.activity.PayActivity_;
import com.meldenix.rentcar.common.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 17 and 18: the order list and the order detail.
 */
public class OrdersTest extends AppTestBase {
    private static final String PHONE = "13600000001";

    private static ListAdapter rows(PullToRefreshListView list) {
        // A ListView with header or footer views hands out a HeaderViewListAdapter around the real
        // adapter; unwrapping it keeps those extra views out of the row counts.
        ListAdapter adapter = list.getRefreshableView().getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** Pulls the list as a user's drag does: the listener the fragment gave it gets the pull. */
    @SuppressWarnings("unchecked")
    private static void pull(PullToRefreshListView list, boolean down) throws Exception {
        // The listener sits in a private field of PullToRefreshBase and is read by reflection, so
        // the fragment's own handlers run without a touch gesture; if the library renames the
        // field, getDeclaredField throws NoSuchFieldException.
        Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        field.setAccessible(true);
        // The cast holds only if the fragment registered an OnRefreshListener2, and a null field
        // would make the call below throw NullPointerException.
        PullToRefreshBase.OnRefreshListener2<ListView> listener = (PullToRefreshBase.OnRefreshListener2<ListView>) field.get(list);
        if (down) {
            listener.onPullDownToRefresh(list);
        } else {
            listener.onPullUpToRefresh(list);
        }
    }

    @Test
    public void orderListPagesReloadsAndOpensDetail() throws Exception {
        loggedIn(PHONE);
        // settled ends as the last placed order, dated 2030-03-23, the newest one, and only that
        // order is moved on past status 1.
        String settled = null;
        for (int i = 1; i <= 23; i++) {
            settled = placeOrder(String.format("2030-03-%02d 10:00", i), 2);
        }
        // The statuses are stepped 2, 3 and 4 in turn.
        for (int status = 2; status <= 4; status++) {
            backend.step(settled, status);
        }
        MainActivity_ main = openMain(PHONE);
        View screen = main.getWindow().getDecorView();
        PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.list);
        // The first page holds 10 rows, while the totals above the list cover all 23 orders.
        waitFor(() -> rows(list) != null && rows(list).getCount() == 10);
        assertEquals("共23次", text(screen, R.id.count));
        // 23 orders of 2 days give 46 days; each row shows 315 (2 days at the 150 a day the detail
        // test implies, plus the 15 fee), and 23 × 315 = 7245.
        assertEquals("46天", text(screen, R.id.days));
        assertEquals("7245.0元", text(screen, R.id.money));
        View newest = rows(list).getView(0, null, list.getRefreshableView());
        assertEquals("2天", text(newest, R.id.day));
        assertEquals("315.0元", text(newest, R.id.price));
        // Row 0 is the newest order, the one moved to status 4, and gets the order_gb background;
        // rendering row 1 into that same view turns it transparent, so a reused view does not keep
        // the colour.
        assertEquals(main.getColor(R.color.order_gb), ((ColorDrawable) newest.getBackground()).getColor());
        View reused = rows(list).getView(1, newest, list.getRefreshableView());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) reused.getBackground()).getColor());

        // Each pull up adds the next page: 10, then 20, then the last 3 for 23.
        pull(list, false);
        waitFor(() -> rows(list).getCount() == 20);
        pull(list, false);
        waitFor(() -> rows(list).getCount() == 23);
        // Rows run newest first, so row i shows the date 2030-03-(23 − i).
        for (int i = 0; i < 23; i++) {
            assertEquals(String.format("2030-03-%02d", 23 - i), text(rows(list).getView(i, null, list.getRefreshableView()), R.id.date));
        }
        // With all 23 loaded, another pull up only shows the no-more toast, and after settling the
        // count is still 23.
        pull(list, false);
        assertEquals(main.getString(R.string.pull_to_refresh_from_bottom_refresh_not), ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(23, rows(list).getCount());

        // Pull down reloads from the first page, dropping back to 10 rows.
        pull(list, true);
        waitFor(() -> rows(list).getCount() == 10);
        pull(list, false);
        waitFor(() -> rows(list).getCount() == 20);
        // The new order is dated after all the others, so it becomes row 0; ORDER_ADD makes the
        // tab reload its totals and restart at the first page, which is why the count drops from
        // 20 to 10.
        String added = placeOrder("2030-05-01 10:00", 1);
        app.sendBroadcast(new Intent(Constants.ORDER_ADD));
        waitFor(() -> "共24次".equals(text(screen, R.id.count)) && rows(list).getCount() == 10);
        pull(list, false);
        waitFor(() -> rows(list).getCount() == 20);

        // Clicking the newest row opens the detail screen with that order's id as orderId.
        rows(list).getView(0, null, list.getRefreshableView()).performClick();
        assertEquals(added, waitForStarted(OrderInfoActivity_.class).getStringExtra("orderId"));
    }

    @Test
    public void orderDetailShowsCostsAndClosesAfterConfirm() throws Exception {
        loggedIn(PHONE);
        // 3 days at 150 is 450, and the 15 service fee brings the total to 465.
        String order = placeOrder("2030-03-10 10:00", 3);
        OrderInfoActivity_ info = Robolectric.buildActivity(OrderInfoActivity_.class,
                OrderInfoActivity_.intent(app).orderId(order).get()).setup().get();
        View screen = info.getWindow().getDecorView();
        waitFor(() -> "大众朗逸".equals(text(screen, R.id.type)));
        assertEquals(info.getString(R.string.order_isloading_txt), text(screen, R.id.title));
        assertEquals("3天", text(screen, R.id.days));
        assertEquals("450.0元", text(screen, R.id.price));
        assertEquals("15.0元", text(screen, R.id.service_fee));
        assertEquals("465.0元", text(screen, R.id.count));

        // Close asks first: the negative answer leaves the order at status 1, while the positive
        // one sets it to 5, shows the cancelled title and hides the close button.
        click(screen, R.id.tv_close);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, call("order/getSingleOrder.json?order_id=" + order, null).get("status").getAsInt());
        click(screen, R.id.tv_close);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> info.getString(R.string.order_iscancel_txt).equals(text(screen, R.id.title)));
        assertEquals(View.GONE, info.findViewById(R.id.tv_close).getVisibility());
        assertEquals(5, call("order/getSingleOrder.json?order_id=" + order, null).get("status").getAsInt());
    }

    @Test
    public void detailButtonsFollowStatusAndPaymentAndReloadOnPayOk() throws Exception {
        loggedIn(PHONE);
        String order = placeOrder("2030-03-10 10:00", 1);
        OrderInfoActivity_ info = Robolectric.buildActivity(OrderInfoActivity_.class,
                OrderInfoActivity_.intent(app).orderId(order).get()).setup().get();
        // The three arrays give, per state, the expected close button, pay button and title: 0 new
        // order, 1 stepped to 2 and unpaid, 2 paid from the balance, 3 a second order stepped to 3
        // and unpaid, 4 that order stepped to 4.
        int[] close = {View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE};
        int[] pay = {View.GONE, View.VISIBLE, View.GONE, View.VISIBLE, View.GONE};
        int[] title = {R.string.order_isloading_txt, R.string.order_isrentok_txt, R.string.order_isrentok_txt,
                R.string.order_isreturnok_tx, R.string.order_iscomfirm_txt};
        for (int state = 0; state < 5; state++) {
            settle();
            if (state == 1) {
                backend.step(order, 2);
            } else if (state == 2) {
                payFromBalance(PHONE, order);
            } else if (state == 3) {
                // From state 3 on, a new order and a new detail screen are used, so the status-3
                // check is made on an unpaid order.
                order = placeOrder("2030-04-01 10:00", 1);
                backend.step(order, 2);
                backend.step(order, 3);
                info = Robolectric.buildActivity(OrderInfoActivity_.class,
                        OrderInfoActivity_.intent(app).orderId(order).get()).setup().get();
            } else if (state == 4) {
                backend.step(order, 4);
            }
            // PAY_OK is sent after every change so the open detail screen reloads its order.
            app.sendBroadcast(new Intent(Constants.PAY_OK));
            // shown and i are copies because the lambda below may capture only effectively final
            // locals, and info and state both change across iterations.
            OrderInfoActivity_ shown = info;
            int i = state;
            waitFor(() -> shown.getString(title[i]).equals(text(shown.getWindow().getDecorView(), R.id.title))
                    && close[i] == shown.findViewById(R.id.tv_close).getVisibility()
                    && pay[i] == shown.findViewById(R.id.bt_pay).getVisibility());
        }

        // An unpaid 1-day order at status 2 costs 150 + 15 = 165, the price handed to the pay
        // screen.
        backend.step(order = placeOrder("2030-05-01 10:00", 1), 2);
        info = Robolectric.buildActivity(OrderInfoActivity_.class, OrderInfoActivity_.intent(app).orderId(order).get()).setup().get();
        OrderInfoActivity_ unpaid = info;
        waitFor(() -> unpaid.findViewById(R.id.bt_pay).getVisibility() == View.VISIBLE);
        click(info.getWindow().getDecorView(), R.id.bt_pay);
        Intent payIntent = waitForStarted(PayActivity_.class);
        assertEquals(order, payIntent.getStringExtra("orderID"));
        assertEquals("165.0", payIntent.getStringExtra("price"));
        // Opening the pay screen leaves the detail screen open with its close button, so the order
        // can still be cancelled afterwards, and cancelling hides the pay button.
        assertTrue(info.findViewById(R.id.tv_close).getVisibility() == View.VISIBLE);
        assertFalse(info.isFinishing());

        click(info.getWindow().getDecorView(), R.id.tv_close);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> unpaid.getString(R.string.order_iscancel_txt).equals(text(unpaid.getWindow().getDecorView(), R.id.title)));
        assertEquals(View.GONE, info.findViewById(R.id.bt_pay).getVisibility());
    }

    @Test
    public void listRecoversFromFailedLoadsAndLeavesAnswersThatComeAfterTheScreenCloses() throws Exception {
        loggedIn(PHONE);
        // 12 orders, more than the first page of 10.
        for (int i = 1; i <= 12; i++) {
            placeOrder(String.format("2030-03-%02d 10:00", i), 1);
        }
        serverUp(false);
        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class).setup();
        View screen = controller.get().getWindow().getDecorView();
        click(screen, R.id.orders);
        PullToRefreshListView list = (PullToRefreshListView) screen.findViewById(R.id.list);
        // With the server down, the screen shows two toasts before the test goes on.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        serverUp(true);
        // A pull up after the failed loads gets the first page of 10 once the server is back.
        pull(list, false);
        waitFor(() -> rows(list) != null && rows(list).getCount() == 10);

        serverUp(false);
        int toasts = ShadowToast.shownToastCount();
        // A failed pull down adds exactly one toast and must leave the list usable for the scroll
        // that follows.
        pull(list, true);
        waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);
        list.getRefreshableView().scrollListBy(300);
        shadowOf(Looper.getMainLooper()).idle();

        serverUp(true);
        // ORDER_ADD starts a reload that may answer only after the screen is paused, stopped and
        // destroyed; settle then lets it finish, and the test passes as long as nothing throws.
        app.sendBroadcast(new Intent(Constants.ORDER_ADD));
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        settle();
    }
}
