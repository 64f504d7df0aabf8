/*
 * Builds the account screens under Robolectric, types into and clicks their views through
 * AppTestBase's helpers, and runs the main looper until the test backend's answers arrive. Each
 * test then checks what the app left behind: stored preferences, activities and services started
 * or stopped, and the latest toast. assertLoggedInAs is the shared check for a finished login, and
 * it takes the started activity and service off their queues.
 */
package com.meldenix.rentcar;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.meldenix.rentcar.activity.ForgetActivity_;
import com.meldenix.rentcar.activity.LoginActivity_;
import com.meldenix.rentcar.activity.MainActivity_;
import com.meldenix.rentcar.activity.RegisterActivity_;
import com.meldenix.rentcar.net.TokenService_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static backend.Backend.md5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 to 6: start, log in, register, forgot password, token refresh, session expiry.
 */
public class AccountTest extends AppTestBase {

    /**
     * A finished login means Main was started, the preferences hold the name plus a non-empty
     * token and uid, and TokenService was the next service started.
     */
    private void assertLoggedInAs(String phone) throws Exception {
        waitForStarted(MainActivity_.class);
        assertEquals(phone, pref().getString("username", ""));
        assertFalse(pref().getString("token", "").isEmpty());
        assertFalse(pref().getString("uid", "").isEmpty());
        assertEquals(TokenService_.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startLogsInByItselfWithRememberedPasswordAndAutoLogin() throws Exception {
        // The backend stores the password's MD5 while the preferences hold the plain text with
        // both save and auto-login flags set, so setting up the login screen is enough to log in.
        backend.addUser("13800000002", md5("pass22"));
        pref().edit().putString("username", "13800000002").putString("password", "pass22")
                .putBoolean("savepwd", true).putBoolean("autologin", true).putBoolean("isAuto", true).commit();

        Robolectric.buildActivity(LoginActivity_.class).setup();

        assertLoggedInAs("13800000002");
    }

    @Test
    public void logInChecksFieldsShowsBackendErrorThenOpensMain() throws Exception {
        backend.addUser("13800000003", md5("pass33"));
        Activity login = Robolectric.buildActivity(LoginActivity_.class).setup().get();

        // An empty form fails on the name first, and a name alone then fails on the password, both
        // before any request.
        click(login.getWindow().getDecorView(), R.id.bt_login);
        assertEquals(login.getString(R.string.username_notinput_dialog_txt), ShadowToast.getTextOfLatestToast());
        type(login.getWindow().getDecorView(), R.id.et_username, "13800000003");
        click(login.getWindow().getDecorView(), R.id.bt_login);
        assertEquals(login.getString(R.string.pwd_noinput_dialog_txt), ShadowToast.getTextOfLatestToast());

        type(login.getWindow().getDecorView(), R.id.et_password, "wrong1");
        click(login.getWindow().getDecorView(), R.id.bt_login);
        // A wrong password waits for the backend's error toast and leaves no token stored.
        waitForToast("用户名或密码错误");
        assertEquals("", pref().getString("token", ""));

        type(login.getWindow().getDecorView(), R.id.et_password, "pass33");
        click(login.getWindow().getDecorView(), R.id.bt_login);
        assertLoggedInAs("13800000003");
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerCountsDownChecksEachFieldThenLogsIn() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        click(login.getWindow().getDecorView(), R.id.tv_register);
        Intent intent = waitForStarted(RegisterActivity_.class);
        View screen = Robolectric.buildActivity(RegisterActivity_.class, intent).setup().get().getWindow().getDecorView();

        // Ten digits fail the phone check before any code is requested.
        type(screen, R.id.et_phonenum, "2380000000");
        click(screen, R.id.btn_code);
        assertEquals(login.getString(R.string.please_input_phone_dialog_txt), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.et_phonenum, "13800000004");
        click(screen, R.id.btn_code);
        waitForToast(login.getString(R.string.please_seecode_msg_dialog_txt));
        assertFalse(screen.findViewById(R.id.btn_code).isEnabled());
        // Right after the request the button is disabled and shows 59; 61 seconds of looper time
        // end the countdown and restore its label.
        assertEquals("59", text(screen, R.id.btn_code));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(screen.findViewById(R.id.btn_code).isEnabled());
        assertEquals("获取验证码", text(screen, R.id.btn_code));

        click(screen, R.id.bt_register);
        assertEquals(login.getString(R.string.please_input_code_dialog_txt), ShadowToast.getTextOfLatestToast());
        // The backend's real code passes, so the next failures come from the five-digit password,
        // then the mismatched repeat, then the 14-digit id card.
        type(screen, R.id.et_code, backend.code("13800000004"));
        type(screen, R.id.et_pass, "12345");
        click(screen, R.id.bt_register);
        assertEquals(login.getString(R.string.please_input_sixpwd_dialog_txt), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.et_pass, "123456");
        type(screen, R.id.et_repass, "123457");
        click(screen, R.id.bt_register);
        assertEquals(login.getString(R.string.repwd_not_dialog_txt), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.et_repass, "123456");
        type(screen, R.id.et_card, "11010119900307");
        click(screen, R.id.bt_register);
        assertEquals(login.getString(R.string.please_input_idcard_dialog_txt), ShadowToast.getTextOfLatestToast());

        // Seventeen digits plus X is accepted, and registration ends in a login.
        type(screen, R.id.et_card, "11010119900307123X");
        click(screen, R.id.bt_register);
        assertLoggedInAs("13800000004");
        assertTrue(login.isFinishing());
    }

    @Test
    public void forgotPasswordSetsNewPasswordThenLogsIn() throws Exception {
        backend.addUser("13800000005", md5("old555"));
        Activity login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        click(login.getWindow().getDecorView(), R.id.tv_forgetpwd);
        Intent intent = waitForStarted(ForgetActivity_.class);
        View screen = Robolectric.buildActivity(ForgetActivity_.class, intent).setup().get().getWindow().getDecorView();

        type(screen, R.id.et_phonenum, "13800000005");
        click(screen, R.id.btn_code);
        waitFor(() -> backend.code("13800000005") != null);
        // Types whichever of 000000 and 111111 differs from the issued code, so the first submit
        // must fail with the wrong-code toast.
        type(screen, R.id.et_code, "000000".equals(backend.code("13800000005")) ? "111111" : "000000");
        type(screen, R.id.et_newpass, "new555");
        type(screen, R.id.et_repass, "new555");
        click(screen, R.id.bt_foundpwd);
        waitForToast("验证码错误");

        type(screen, R.id.et_code, backend.code("13800000005"));
        click(screen, R.id.bt_foundpwd);
        assertLoggedInAs("13800000005");
    }

    @Test
    public void tokenServiceRefreshesEvery25MinutesAndStopsOnFailure() throws Exception {
        String first = loggedIn("13800000006");
        // startCommand with flags 0 and start id 1 runs the service as a start request would.
        ServiceController<TokenService_> service = Robolectric.buildService(TokenService_.class).create().startCommand(0, 1);

        // The first refresh needs no clock advance and the next comes after 25 minutes of looper
        // time; each one changes the stored token.
        waitFor(() -> !first.equals(pref().getString("token", "")));
        String second = pref().getString("token", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(25));
        waitFor(() -> !second.equals(pref().getString("token", "")));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // Expiring the current token makes the next refresh fail, and the service must then stop
        // itself, leaving the third token stored.
        backend.expire(pref().getString("token", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(25));
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertNotEquals(second, pref().getString("token", ""));
    }

    @Test
    public void expiredSessionReturnsToLoginAndStopsTokenService() throws Exception {
        // Opening Main with an expired token must return to login with the out-of-date toast,
        // finish Main and stop TokenService.
        backend.expire(loggedIn("13800000007"));

        Activity main = Robolectric.buildActivity(MainActivity_.class).setup().get();

        waitForStarted(LoginActivity_.class);
        assertEquals(main.getString(R.string.useris_outdate_dialog_txt), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertEquals(TokenService_.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
