/*
 * Drives the rent screens under Robolectric. Each test logs a user in and opens the main screen,
 * which walks that user's orders to choose the visible panel. The test then acts on that panel
 * with clicks and date picks. Orders are placed or moved on directly through placeOrder,
 * backend.step, payFromBalance and call, and rewalk makes the screen read them again. The asserted
 * money figures all follow one sum: the car's daily price times days, plus 20 per child seat per
 * day, plus 50 per day of insurance when ticked, plus a 15 service fee.
 */
package com.meldenix.rentcar;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.meldenix.rentcar.activity.AddOrderAcitivty_;
import com.meldenix.rentcar.activity.CarListActivity_;
import com.meldenix.rentcar.activity.MainActivity_;
import com.meldenix.rentcar.activity.PayActivity_;
import com.meldenix.rentcar.common.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 12 to 16: the rent form, the car list, the current order panel, returning a car, adding an
 * order from the orders tab.
 */
public class RentTest extends AppTestBase {
    /**
     * Eleven digits starting with 1, the only shape the backend's username check accepts.
     */
    private static final String PHONE = "13700000001";

    /**
     * Reads only the view's own flag, so a view marked VISIBLE inside a hidden parent still counts
     * as shown. The id must be in the screen's layout, or findViewById gives null and this throws.
     */
    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Opens the main screen and waits for the order walk to show panel. */
    private MainActivity_ openMainShowing(int panel) throws Exception {
        MainActivity_ main = openMain(PHONE);
        // Both conditions are checked together, so a test doesn't begin while the spinner has no
        // adapter yet or while another panel is still up.
        waitFor(() -> ((Spinner) main.findViewById(R.id.rent_getaddrSpinner)).getAdapter() != null && shown(main, panel));
        return main;
    }

    /** Lets the rent tab walk the orders again, as a push does, and waits for panel. */
    private void rewalk(Activity main, int panel) throws Exception {
        app.sendBroadcast(new Intent(Constants.PUSH_RECEIVER));
        // Besides the panel, the stored orderId must agree: empty when waiting for rent_panel,
        // filled for any other panel. A panel matching from before the broadcast therefore isn't
        // enough on its own when the pref still disagrees.
        waitFor(() -> shown(main, panel) && !pref().getString("orderId", "").isEmpty() == (panel != R.id.rent_panel));
    }

    /**
     * month is 1 to 12 here and becomes Calendar's 0-based month. Minutes and seconds are zeroed,
     * but milliseconds keep the current value. at(2031, 3, 31, 10) is 31 March 2031, 10:00.
     */
    private static Calendar at(int year, int month, int day, int hour) {
        Calendar when = Calendar.getInstance();
        when.set(year, month - 1, day, hour, 0, 0);
        return when;
    }

    @Test
    public void rentFormSendsOrderThenShowsItsRentConfirmation() throws Exception {
        MainActivity_ main = openMainShowing(R.id.rent_panel);
        View screen = main.getWindow().getDecorView();

        click(screen, R.id.rent_gettime);
        // Tomorrow at 10:00 is after now, and there is no current order yet, so the pick is
        // accepted. Seconds are left as they are, which the minute-precision format below ignores.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 0);
        pick(tomorrow);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(tomorrow.getTime()), text(screen, R.id.rent_gettime));
        // One click takes the days from the default 1 to 2, as the totals test also shows.
        click(screen, R.id.rent_add);
        pickCar(main, 1);
        ((Spinner) main.findViewById(R.id.rent_getChildSpinner)).setSelection(1);
        // One seat for 2 days is 1 × 20 × 2 = 40.0. The text is waited for rather than read at
        // once after the selection.
        waitFor(() -> "40.0元".equals(text(screen, R.id.rent_getChild)));
        assertEquals("丰田凯美瑞", text(screen, R.id.rent_getType));
        // 675.0 is 520.0 for the car (260 a day for 2 days), plus 40.0 for the seat, 100.0 for
        // insurance (ticked by default, 50 a day) and the 15.0 fee.
        assertEquals("675.0元", text(screen, R.id.rent_getCount));

        // The new order has status 1 in the backend, so the confirmation panel shows its layout
        // part and no pay button.
        click(screen, R.id.btn_rent);
        waitFor(() -> shown(main, R.id.rentComfirm_panel));
        assertEquals(main.getString(R.string.order_send_success_dialog_txt), latestDialogMessage());
        assertEquals("丰田凯美瑞", text(screen, R.id.rentc_type));
        assertEquals("2天", text(screen, R.id.rentc_day));
        assertEquals("520.0元", text(screen, R.id.rentc_price));
        assertEquals("15.0元", text(screen, R.id.rentc_service_fee));
        assertEquals("675.0元", text(screen, R.id.rentc_count));
        assertTrue(shown(main, R.id.rentc_layout));
        assertFalse(shown(main, R.id.btn_pay));
        assertEquals(Constants.ORDER_ADD, broadcastAction(0));
    }

    @Test
    public void carListShowsCarTypesAndReturnsTheTappedOne() throws Exception {
        loggedIn(PHONE);
        // setup() runs the screen up to resumed, but the list is filled later, so its adapter is
        // waited for.
        CarListActivity_ cars = Robolectric.buildActivity(CarListActivity_.class).setup().get();
        ListView list = (ListView) cars.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        // Three car types, in the backend's order; index 2 is the third, with type_id 3.
        assertEquals(3, list.getAdapter().getCount());
        // Passing no recycled view makes the adapter build the row afresh, outside the list.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("车名：别克GL8", text(row, R.id.name));
        assertEquals("日租金400.0元", text(row, R.id.price));
        assertEquals("车型：商务车", text(row, R.id.days));
        assertEquals("颜色：银色", text(row, R.id.color));
        assertEquals("排量：2.5L", text(row, R.id.displacement));
        // The picture is loaded from files/car-3.png, which the backend answers with a grey PNG;
        // it arrives after the text, so it is waited for.
        waitFor(() -> ((ImageView) row.findViewById(R.id.carimg)).getDrawable() != null);

        // The tap must put the name, the daily price as a float and the type id into the result,
        // then finish the screen.
        row.performClick();
        Intent result = shadowOf(cars).getResultIntent();
        assertEquals("别克GL8", result.getStringExtra("name"));
        assertEquals(400f, result.getFloatExtra("price", 0), 0);
        assertEquals(3, result.getIntExtra("id", 0));
        assertTrue(cars.isFinishing());
    }

    @Test
    public void totalsFollowDaysSeatsAndInsuranceWithOneDayAtLeast() throws Exception {
        MainActivity_ main = openMainShowing(R.id.rent_panel);
        View screen = main.getWindow().getDecorView();
        // Car 0 for the default 1 day: 150 car + 50 insurance + 15 fee = 215.0, with no seats yet.
        pickCar(main, 0);
        assertEquals("215.0元", text(screen, R.id.rent_getCount));

        click(screen, R.id.rent_add);
        assertEquals("2", text(screen, R.id.rent_day));
        assertEquals("300.0元", text(screen, R.id.rent_getPrice));
        assertEquals("100.0元", text(screen, R.id.rent_getInsurance));
        ((Spinner) main.findViewById(R.id.rent_getChildSpinner)).setSelection(2);
        // Two seats for 2 days: 2 × 20 × 2 = 80.0, so the total is 300 + 100 + 80 + 15 = 495.0.
        waitFor(() -> "80.0元".equals(text(screen, R.id.rent_getChild)));
        assertEquals("495.0元", text(screen, R.id.rent_getCount));
        ((CheckBox) main.findViewById(R.id.rent_getInsuranceBox)).setChecked(false);
        // setChecked calls its change listener at once, so these totals are read without waiting:
        // insurance 0 and 495 − 100 = 395.0.
        assertEquals("0元", text(screen, R.id.rent_getInsurance));
        assertEquals("395.0元", text(screen, R.id.rent_getCount));

        // Back to 1 day, the two seats cost 2 × 20 = 40.0, and the total is 150 + 40 + 15 = 205.0.
        click(screen, R.id.rent_sub);
        assertEquals("1", text(screen, R.id.rent_day));
        assertEquals("40.0元", text(screen, R.id.rent_getChild));
        assertEquals("205.0元", text(screen, R.id.rent_getCount));
        // At 1 day a further minus is refused with a toast and changes nothing, since one day is
        // the least.
        click(screen, R.id.rent_sub);
        assertEquals(main.getString(R.string.daysub_toast_txt), ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(screen, R.id.rent_day));
        assertEquals("205.0元", text(screen, R.id.rent_getCount));
    }

    @Test
    public void rentTimeBeforeNowIsRefusedWithTheMessageForTheCurrentOrder() throws Exception {
        MainActivity_ main = openMainShowing(R.id.rent_panel);
        View screen = main.getWindow().getDecorView();
        // With no current order stored, a time before now is refused with the message tied to the
        // present date.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);

        click(screen, R.id.rent_gettime);
        pick(yesterday);
        assertEquals(main.getString(R.string.orderdate_on_orderby_nowdate_dialog_txt), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(screen, R.id.rent_gettime));

        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 3);
        // These prefs act as a current order that starts 3 days from now and lasts 2 days, so it
        // ends 5 days from now.
        pref().edit().putString("rentDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(end.getTime()))
                .putInt("rentDay", 2).commit();
        click(screen, R.id.rent_gettime);
        // The picker opens on the current order's end day, rentDate plus rentDay, here now + 3 + 2
        // days.
        end.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals(end.get(Calendar.DAY_OF_MONTH), ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.dayOfMouth)).getValue());
        // Yesterday is also before that end, so the refusal now uses the message tied to the
        // current order.
        pick(yesterday);
        assertEquals(main.getString(R.string.orderdate_on_orderby_order_dialog_txt), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(screen, R.id.rent_gettime));

        pref().edit().putString("rentDate", "2031-02-10 10:00").putInt("rentDay", 2).commit();
        click(screen, R.id.rent_gettime);
        // The order runs 10 to 12 February 2031, and the picker opens in that February, which has
        // 28 days.
        assertEquals(28, ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.dayOfMouth)).getMaxValue());
        // 31 March 2031 is after the 12 February end, so it is kept as picked.
        pick(at(2031, 3, 31, 10));
        assertEquals("2031-03-31 10:00", text(screen, R.id.rent_gettime));
        click(screen, R.id.rent_gettime);
        // 11 February is later than now but before the 12 February end, so it is refused.
        pick(at(2031, 2, 11, 10));
        assertEquals(main.getString(R.string.orderdate_on_orderby_order_dialog_txt), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(screen, R.id.rent_gettime));
    }

    @Test
    public void currentOrderPanelFollowsStatusAndPayment() throws Exception {
        loggedIn(PHONE);
        // With status 1 the confirmation panel shows its layout part, and there is no pay button
        // before the order is confirmed.
        String order = placeOrder("2030-03-10 10:00", 3);
        MainActivity_ main = openMainShowing(R.id.rentComfirm_panel);
        assertTrue(shown(main, R.id.rentc_layout));
        assertFalse(shown(main, R.id.btn_pay));

        // Status 2, pickup confirmed, brings out the pay button in the same panel.
        backend.step(order, 2);
        rewalk(main, R.id.rentc_relative);
        assertTrue(shown(main, R.id.rentComfirm_panel));
        assertTrue(shown(main, R.id.btn_pay));

        // Once the order is paid, the walk moves on to the return panel.
        payFromBalance(PHONE, order);
        rewalk(main, R.id.return_panel);
        assertFalse(shown(main, R.id.btn_pay));

        // The backend accepts a return request only for an order at status 2 that is already paid,
        // which is why the payment above must come first.
        call("order/updateOrder.json", "{\"order_id\":\"" + order + "\",\"return_type\":2,\"return_addr\":\"机场还车点\",\"return_time\":\"2030-03-13 10:00\"}");
        // A return is requested but the car isn't back yet, so the confirmation shows only its
        // layout part.
        rewalk(main, R.id.return_ConfirmPanel);
        assertTrue(shown(main, R.id.returnc_layout));
        assertFalse(shown(main, R.id.returnc_relative));

        // Steps must go 2, 3, 4 in turn; Backend.step refuses any status other than the current
        // one plus one.
        backend.step(order, 3);
        rewalk(main, R.id.returnc_relative);
        assertTrue(shown(main, R.id.returnc_tv_confirmtext));
        assertFalse(shown(main, R.id.btn_pay));

        backend.step(order, 4);
        // Status 4, settled, ends the current order: the rent form shows again and the status pref
        // reads 0.
        rewalk(main, R.id.rent_panel);
        assertEquals(0, pref().getInt("status", -1));

        // This second order reaches status 3 without ever being paid. The return confirmation then
        // shows without its confirm text, and the pay button stays usable.
        String unpaid = placeOrder("2030-04-01 10:00", 1);
        backend.step(unpaid, 2);
        backend.step(unpaid, 3);
        rewalk(main, R.id.returnc_relative);
        assertTrue(shown(main, R.id.return_ConfirmPanel));
        assertFalse(shown(main, R.id.returnc_tv_confirmtext));
        click(main.getWindow().getDecorView(), R.id.btn_pay);
        // The pay screen receives the order id and the price as text.
        Intent pay = waitForStarted(PayActivity_.class);
        assertEquals(unpaid, pay.getStringExtra("orderID"));
        assertEquals("165.0", pay.getStringExtra("price"));
    }

    @Test
    public void returnCarChecksTheTimeThenShowsTheReturnConfirmation() throws Exception {
        loggedIn(PHONE);
        // The order is placed, confirmed and paid before the main screen opens, so the first walk
        // already lands on the return panel.
        String order = placeOrder("2030-03-10 10:00", 3);
        backend.step(order, 2);
        payFromBalance(PHONE, order);
        MainActivity_ main = openMainShowing(R.id.return_panel);
        View screen = main.getWindow().getDecorView();
        assertEquals("大众朗逸", text(screen, R.id.return_type));
        assertEquals("3天", text(screen, R.id.return_day));
        assertEquals("2030-03-10 10:00", text(screen, R.id.return_date));

        // With no return time chosen yet, sending is refused by a toast.
        click(screen, R.id.btn_return);
        assertEquals(main.getString(R.string.please_selected_returndate_dialog_txt), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.return_reDate);
        // The picker opens on the planned end: 10 March plus 3 days is the 13th.
        assertEquals(13, ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.dayOfMouth)).getValue());
        // 9 March is before the order even began, so it is refused and the field stays empty.
        pick(at(2030, 3, 9, 10));
        assertEquals(main.getString(R.string.return_time_orderby_three_minute), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(screen, R.id.return_reDate));
        click(screen, R.id.return_reDate);
        // 14 March is a day past the planned 13 March end. It is accepted, but with a warning
        // about extra charges.
        pick(at(2030, 3, 14, 10));
        assertEquals("您的还车时间超出了预定时间,可能产生额外费用!", ShadowToast.getTextOfLatestToast());
        assertEquals("2030-03-14 10:00", text(screen, R.id.return_reDate));

        click(screen, R.id.btn_return);
        waitFor(() -> shown(main, R.id.return_ConfirmPanel));
        assertEquals(main.getString(R.string.return_order_success_dialog_txt), latestDialogMessage());
        assertEquals("2030-03-14 10:00", text(screen, R.id.returnc_date));
        assertEquals("火车站还车点", text(screen, R.id.returnc_addr));
        assertEquals("上门还车", text(screen, R.id.returnc_reType));
    }

    @Test
    public void addOrderFromOrdersTabIsRefusedWhileAnOrderWaitsForConfirmation() throws Exception {
        loggedIn(PHONE);
        String order = placeOrder("2030-03-10 10:00", 1);
        MainActivity_ main = openMainShowing(R.id.rentComfirm_panel);
        // The add action is in the orders tab's menu, so the tab is opened first.
        click(main.getWindow().getDecorView(), R.id.orders);
        // While the current order is still at status 1, adding is refused with a toast, and no
        // activity is started.
        shadowOf(main).clickMenuItem(R.id.menu_add);
        assertEquals(main.getString(R.string.youhas_not_comfirm_order), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once the order is confirmed, the add starts the add-order screen, which is built here
        // from the intent it was started with.
        backend.step(order, 2);
        rewalk(main, R.id.rentc_relative);
        shadowOf(main).clickMenuItem(R.id.menu_add);
        AddOrderAcitivty_ add = Robolectric.buildActivity(AddOrderAcitivty_.class, waitForStarted(AddOrderAcitivty_.class)).setup().get();
        View screen = add.getWindow().getDecorView();
        click(screen, R.id.rent_gettime);
        // The current order runs from 10 March 10:00 for 1 day, so it ends 11 March 10:00. 10
        // March 12:00 falls inside it and is refused.
        pick(at(2030, 3, 10, 12));
        assertEquals(add.getString(R.string.orderdate_on_orderby_order_dialog_txt), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(screen, R.id.rent_gettime));
        click(screen, R.id.rent_gettime);
        // 11 March 12:00 is after that end, so it is accepted.
        pick(at(2030, 3, 11, 12));
        pickCar(add, 2);
        // Car 2 for 1 day is 400 + 50 + 15 = 465.0; for 2 days it is 800 + 100 + 15 = 915.0.
        assertEquals("465.0元", text(screen, R.id.rent_getCount));
        click(screen, R.id.rent_add);
        assertEquals("2", text(screen, R.id.rent_day));
        assertEquals("915.0元", text(screen, R.id.rent_getCount));
        click(screen, R.id.btn_rent);

        // The add-order screen closes itself after sending, and the backend's totalCount, which
        // counts every order of the user whatever its status, is then 2.
        waitFor(add::isFinishing);
        assertEquals(Constants.ORDER_ADD, broadcastAction(0));
        assertEquals(2, call("order/getOrders.json", null).getAsJsonObject("data").get("totalCount").getAsInt());
    }
}
