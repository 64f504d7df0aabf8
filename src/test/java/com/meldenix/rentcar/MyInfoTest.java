/*
 * Robolectric tests of the My info tab and the two screens it opens. One long test walks a new
 * user through a password change, a balance refresh, terms, about and logout on a single
 * MainActivity_, checking each step's toast or started activity, and two short tests build the
 * terms and about activities on their own.
 */
package com.meldenix.rentcar;

import android.content.Intent;
import android.view.View;

import com.meldenix.rentcar.activity.AboutActivity_;
import com.meldenix.rentcar.activity.LoginActivity_;
import com.meldenix.rentcar.activity.MainActivity_;
import com.meldenix.rentcar.activity.TermsActivity_;
import com.meldenix.rentcar.common.Constants;
import com.meldenix.rentcar.net.TokenService_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static backend.Backend.md5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 21 to 23: My info, the terms screen, the about screen.
 */
public class MyInfoTest extends AppTestBase {
    private static final String PHONE = "13400000001";

    @Test
    public void myInfoChangesPasswordRefreshesBalanceOpensTermsAboutAndLogsOut() throws Exception {
        MainActivity_ main = openMain(PHONE);
        View screen = main.getWindow().getDecorView();
        click(screen, R.id.myInfo);
        // Waits until the tab shows the logged-in phone, so the balance read next comes from a
        // filled panel.
        waitFor(() -> PHONE.equals(text(screen, R.id.et_phonenum)));
        assertEquals("当前余额：0.0元", text(screen, R.id.tv_balance));

        // The checks run in this order: a new password under six characters, then an empty old
        // one, are refused with toasts read at once, while the wrong-old-password and success
        // toasts are waited for.
        click(screen, R.id.tv_uppwd);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_uppwd).getVisibility());
        type(screen, R.id.et_newpwd, "12345");
        click(screen, R.id.btn_uppwd);
        assertEquals(main.getString(R.string.please_input_sixpwd_dialog_txt), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.et_newpwd, "654321");
        click(screen, R.id.btn_uppwd);
        assertEquals("旧密码不能为空", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.et_oldpwd, "000000");
        click(screen, R.id.btn_uppwd);
        waitForToast("旧密码错误");
        // 123456 is the old password this account accepts; on success the change panel is hidden
        // again.
        type(screen, R.id.et_oldpwd, "123456");
        click(screen, R.id.btn_uppwd);
        waitForToast(main.getString(R.string.pwd_update_ok_dialog_txt));
        assertEquals(View.GONE, main.findViewById(R.id.rl_uppwd).getVisibility());
        // Calls the backend's login directly with the md5 of the new password and checks the
        // result code it returns, confirming the change reached the server.
        assertEquals("200001", call("user/login.json", "{\"username\":\"" + PHONE + "\",\"passwd\":\"" + md5("654321") + "\"}")
                .getAsJsonObject("result").get("resultCode").getAsString());

        // Changing the backend money and sending PAY_OK makes the tab reload its balance, 88 here.
        backend.setMoney(PHONE, 88);
        app.sendBroadcast(new Intent(Constants.PAY_OK));
        waitFor(() -> "当前余额：88.0元".equals(text(screen, R.id.tv_balance)));

        click(screen, R.id.tv_terms);
        waitForStarted(TermsActivity_.class);
        click(screen, R.id.tv_about);
        waitForStarted(AboutActivity_.class);

        // Logout starts the login screen, stops the token service and finishes the main screen;
        // isAuto is read with default true, so the false shows it was written, not just missing.
        click(screen, R.id.btn_loginout);
        waitForStarted(LoginActivity_.class);
        assertEquals(TokenService_.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(pref().getBoolean("isAuto", true));
        assertTrue(main.isFinishing());
    }

    @Test
    public void termsScreenShowsTheStoredProtocol() {
        // The terms screen reads its text from the protocol preference, which MainTest shows
        // start-up filling.
        pref().edit().putString("protocol", "条款正文").commit();
        TermsActivity_ terms = Robolectric.buildActivity(TermsActivity_.class).setup().get();
        assertEquals("条款正文", text(terms.getWindow().getDecorView(), R.id.content));
    }

    @Test
    public void aboutScreenShowsTheVersion() {
        AboutActivity_ about = Robolectric.buildActivity(AboutActivity_.class).setup().get();
        assertEquals("版本号：1.0", text(about.getWindow().getDecorView(), R.id.version));
    }
}
