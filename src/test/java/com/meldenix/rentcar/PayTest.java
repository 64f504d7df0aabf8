/*
 * Robolectric tests of the pay screen and the recharge screen. Each test sets the backend balance
 * and order state, opens the screen and picks WeChat Pay, Alipay or the balance. It then checks
 * the request handed to the WeChat API, the toast for the Alipay answer set through
 * PayTask.answer, the broadcasts sent and what the backend recorded. The @After method sets the
 * Alipay answer back, so a later test starts from the answer that produces the error toast.
 */
package com.meldenix.rentcar;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alipay.sdk.app.PayTask;
import com.meldenix.rentcar.activity.ChongzhiActivity_;
import com.meldenix.rentcar.activity.MainActivity_;
import com.meldenix.rentcar.activity.PayActivity_;
import com.meldenix.rentcar.common.Constants;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 19 and 20: paying an order, and recharging.
 */
public class PayTest extends AppTestBase {
    private static final String PHONE = "13500000001";

    @After
    public void unpaid() {
        // Resets the static Alipay answer, so a test that ends on 9000 does not make the next
        // test's first Alipay payment succeed.
        PayTask.answer("6001");
    }

    /** Opens the pay screen for an order of 165 with the given balance. */
    private PayActivity_ openPay(String order, float balance) {
        // The balance is set in both the backend and the balance preference, so the screen and the
        // server agree on it.
        backend.setMoney(PHONE, balance);
        pref().edit().putString("balance", String.valueOf(balance)).commit();
        // The price is passed as the string 165.0, the 150 + 15 total of a 1-day order.
        return Robolectric.buildActivity(PayActivity_.class,
                PayActivity_.intent(app).orderID(order).price("165.0").get()).setup().get();
    }

    private boolean paid(String order) throws Exception {
        // isPay is 1 only once the backend has recorded the order as paid.
        return call("order/getSingleOrder.json?order_id=" + order, null).get("isPay").getAsInt() == 1;
    }

    @Test
    public void payOrderByWeChatOrAlipayOrFromTheBalance() throws Exception {
        loggedIn(PHONE);
        String order = placeOrder("2030-03-10 10:00", 1);
        backend.step(order, 2);

        // A zero balance leaves the balance box unchecked, so the whole amount goes to the chosen
        // channel, WeChat Pay when nothing else is picked.
        PayActivity_ pay = openPay(order, 0);
        View screen = pay.getWindow().getDecorView();
        assertEquals("应付金额：165.0元", text(screen, R.id.tv_payMoney));
        assertFalse(((CheckBox) pay.findViewById(R.id.pay_balance)).isChecked());
        // The previous request is kept so the wait passes only on a request made by this click.
        Object before = WXAPIFactory.lastReq();
        click(screen, R.id.btn_pay);
        waitFor(() -> WXAPIFactory.lastReq() != before && WXAPIFactory.lastReq() instanceof PayReq);
        PayReq req = (PayReq) WXAPIFactory.lastReq();
        assertEquals("Sign=WXPay", req.packageValue);
        assertTrue(req.prepayId.startsWith("wx"));
        assertFalse(req.sign.isEmpty());

        ((RadioButton) pay.findViewById(R.id.rb_ali)).setChecked(true);
        // Under the answer the @After method sets, Alipay reports an error; 8000 gives the paying
        // toast and keeps the screen open; 9000 gives the success toast, closes the screen and
        // sends PAY_OK.
        click(screen, R.id.btn_pay);
        waitForToast(pay.getString(R.string.alipay_iserror_dialog_txt));
        PayTask.answer("8000");
        click(screen, R.id.btn_pay);
        waitForToast(pay.getString(R.string.alipay_ispaying_dialog_txt));
        assertFalse(pay.isFinishing());
        PayTask.answer("9000");
        click(screen, R.id.btn_pay);
        waitForToast(pay.getString(R.string.alipay_ok_dialog_txt));
        assertTrue(pay.isFinishing());
        assertEquals(Constants.PAY_OK, broadcastAction(0));
        // An Alipay success does not by itself mark the order paid on the backend.
        assertFalse(paid(order));
    }

    @Test
    public void balanceBoxPaysInFullOrAsksToPayTheRest() throws Exception {
        loggedIn(PHONE);
        String order = placeOrder("2030-03-10 10:00", 1);
        backend.step(order, 2);

        // A balance of 100 is below the 165 due, so the box is checked but a dialog asks to pay
        // the remaining 65 through Alipay.
        PayActivity_ pay = openPay(order, 100);
        assertTrue(((CheckBox) pay.findViewById(R.id.pay_balance)).isChecked());
        ((RadioButton) pay.findViewById(R.id.rb_ali)).setChecked(true);
        click(pay.getWindow().getDecorView(), R.id.btn_pay);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "您的余额不足,其余部分将用支付宝支付!".equals(latestDialogMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming goes on to Alipay, which fails under the reset answer, so the order stays
        // unpaid.
        waitForToast(pay.getString(R.string.alipay_iserror_dialog_txt));
        assertFalse(paid(order));

        // A balance of 200 covers 165 in full: no dialog, the success toast, the order marked paid
        // and 200 − 165 = 35 left on the backend.
        pay = openPay(order, 200);
        click(pay.getWindow().getDecorView(), R.id.btn_pay);
        waitForToast(pay.getString(R.string.alipay_ok_dialog_txt));
        assertTrue(pay.isFinishing());
        // The two broadcasts are checked by index, with PUSH_RECEIVER at 0 and PAY_OK at 1.
        assertEquals(Constants.PAY_OK, broadcastAction(1));
        assertEquals(Constants.PUSH_RECEIVER, broadcastAction(0));
        assertTrue(paid(order));
        assertEquals(35.0, call("user/getMoney.json", null).get("money").getAsDouble(), 0.001);
    }

    @Test
    public void rechargeShowsLevelsPaysTheChosenOneAndRefreshesBalanceOnPayOk() throws Exception {
        MainActivity_ main = openMain(PHONE);
        click(main.getWindow().getDecorView(), R.id.myInfo);
        click(main.getWindow().getDecorView(), R.id.tv_chongzhi);
        // The recharge screen is built from the intent the My info tab started, so it gets the
        // same extras.
        ChongzhiActivity_ recharge = Robolectric.buildActivity(ChongzhiActivity_.class, waitForStarted(ChongzhiActivity_.class)).setup().get();
        View screen = recharge.getWindow().getDecorView();
        assertEquals("充值100元送10元，充值500元送80元", text(screen, R.id.tv_activity));
        assertEquals("当前余额：0.0元", text(screen, R.id.tv_balance));
        RadioGroup levels = (RadioGroup) recharge.findViewById(R.id.rg_dang);
        // Child 2 of the level group is the 500 level, while child 0 is the one checked when the
        // screen opens.
        RadioButton second = (RadioButton) levels.getChildAt(2);
        assertEquals("充500元送80元", second.getText().toString());
        assertTrue(((RadioButton) levels.getChildAt(0)).isChecked());

        second.setChecked(true);
        Object before = WXAPIFactory.lastReq();
        click(screen, R.id.btn_pay);
        waitFor(() -> WXAPIFactory.lastReq() != before && WXAPIFactory.lastReq() instanceof PayReq);
        assertTrue(((PayReq) WXAPIFactory.lastReq()).prepayId.startsWith("wx"));

        ((RadioButton) recharge.findViewById(R.id.rb_ali)).setChecked(true);
        click(screen, R.id.btn_pay);
        waitForToast(recharge.getString(R.string.alipay_iserror_dialog_txt));
        // With 9000 set, the Alipay recharge of the 500 level succeeds; the test itself sets the
        // backend money to 580, 500 plus the 80 bonus, and the screen then shows and stores that
        // balance.
        PayTask.answer("9000");
        backend.setMoney(PHONE, 580);
        click(screen, R.id.btn_pay);
        waitForToast(recharge.getString(R.string.alipay_ok_dialog_txt));
        waitFor(() -> "当前余额：580.0元".equals(text(screen, R.id.tv_balance)));
        assertEquals("580.0", pref().getString("balance", ""));
    }
}
