/*
 * Restores the saved username, and the password when saving was enabled, from preferences, then
 * logs in at once if auto-login is on and the isAuto flag is set. The two checkbox handlers write
 * "autologin", "savepwd" and "password" back as soon as a box changes. login() checks the fields,
 * saves the username and posts the name with an MD5 of the password to user/login.json. On success
 * it stores token and uid, opens the main screen, sets isAuto and starts the token service.
 */
package com.meldenix.rentcar.activity;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.meldenix.rentcar.R;
import com.meldenix.rentcar.bean.UserInfo;
import com.meldenix.rentcar.common.Constants;
import com.meldenix.rentcar.common.PreferencesUtil;
import com.meldenix.rentcar.common.Utils;
import com.meldenix.rentcar.net.OkHttp;
import com.meldenix.rentcar.net.TokenService_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 登录页面
 */
@EActivity(R.layout.activity_login)
public class LoginActivity extends Activity {

    @Bean PreferencesUtil pref;
    @ViewById protected CheckBox cb_savepwd;
    @ViewById protected CheckBox cb_autologin;

    @ViewById protected EditText et_username;
    @ViewById protected EditText et_password;

    @ViewById protected TextView tv_forgetpwd;
    @ViewById protected TextView tv_register;

    @Bean Utils utils;

    private String preUserName;
    private String prePass;

    private boolean preSavepwd;
    private boolean preAutologin;
    private boolean isAuto;

    /**
     * Set in init, so it refers to the most recently set-up login screen.
     */
    public static LoginActivity instance = null;

    @AfterViews public void init() {
        instance = this;
        preUserName = pref.getString("username");
        prePass = pref.getString("password");

        preSavepwd = pref.getBoolean("savepwd", false);
        preAutologin = pref.getBoolean("autologin", false);

        // isAuto becomes true only after a successful login below, and MainActivity sets it false
        // before installing an update, so auto-login needs both this flag and the autologin box.
        isAuto = pref.getBoolean("isAuto", false);

        // 记住用户名、密码、
        if(!utils.isEmtity(preUserName)) {
            et_username.setText(preUserName);
        }
        // The password is restored only when saving was enabled; for example savepwd true and a
        // stored "abc" fills the field and checks the box.
        if(preSavepwd){
            if(!utils.isEmtity(prePass)){
                et_password.setText(prePass);
            }
            cb_savepwd.setChecked(preSavepwd);
        }

        // 自动登录
        if(preAutologin) {
            cb_autologin.setChecked(preAutologin);
            if (isAuto) {
                // Runs the same validation and request as the login button, straight from setup.
                login();
            }
        }
    }

    @CheckedChange(value = {R.id.cb_autologin, R.id.cb_savepwd})
    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
        String pass;
        switch (buttonView.getId()) {
            case R.id.cb_autologin:
                pref.putBoolean("autologin", cb_autologin.isChecked());
                break;
            case R.id.cb_savepwd:
                // Checking the box saves the current password immediately. With an empty field it
                // shows a toast and unchecks the box, which calls this handler again and takes the
                // else branch.
                if (cb_savepwd.isChecked()){
                    pass = et_password.getText().toString().trim();
                    if (!utils.isEmtity(pass)) {
                        pref.putString("password", pass);
                    } else {
                        utils.showToast(getString(R.string.pwd_isemtity_dialog_txt));
                        cb_savepwd.setChecked(false);
                    }
                }
                else {
                    pref.putString("password", null);
                }
                // Written after both branches, so the stored flag matches the box's final state,
                // including when it was just unchecked because the password was empty.
                pref.putBoolean("savepwd", cb_savepwd.isChecked());
                break;
        }
    }

    @Click(value = {R.id.bt_login, R.id.tv_register, R.id.tv_forgetpwd})
    public void onclick(View view) {
        switch (view.getId()) {
            case R.id.bt_login:
                login();
                break;
            case R.id.tv_register:
                RegisterActivity_.intent(this).start();
                break;
            case R.id.tv_forgetpwd:
                ForgetActivity_.intent(this).start();
                break;
        }
    }

    private void login() {
        final String name = et_username.getText().toString().trim();
        final String pass = et_password.getText().toString().trim();

        if (utils.isEmtity(name)) {
            utils.showToast(getString(R.string.username_notinput_dialog_txt));
        } else if (utils.isEmtity(pass)) {
            utils.showToast(getString(R.string.pwd_noinput_dialog_txt));
        } else {
            // The username is saved before the request, so it is remembered even when the login
            // fails.
            pref.putString("username", name);
            // Only the MD5 of the password is sent. The plain text stays in the final local so it
            // can be saved on success.
            UserInfo userInfo = new UserInfo(name, utils.toMD5(pass));
            OkHttp.postAsyn(this, "user/login.json", userInfo, new OkHttp.ResultCallback<UserInfo>() {
                @Override
                public void onError(Request request, Exception e) {
                    utils.showToast(getString(R.string.internet_isnot_ok_dialog_txt));
                }

                @Override
                public void onResponse(UserInfo res) {
                    utils.showLog(res.toString());
                    // Success means the result code equals Constants.RESULT_OK. Any other code
                    // shows the server's description.
                    if (Constants.RESULT_OK.equals(res.getResult().getResultCode())) {
                        pref.putString("token", res.getToken());
                        pref.putString("uid", res.getUid());
                        // Saving again stores the password that just worked, even if it was edited
                        // after the box was checked.
                        if(cb_savepwd.isChecked()){
                            pref.putString("password", pass);
                        }

                        MainActivity_.intent(LoginActivity.this).start();
                        finish();
                        // finish() does not stop this method, so the flag is still written after
                        // the screen is closed.
                        pref.putBoolean("isAuto", true);

                        // Started after token and uid are stored.
                        TokenService_.intent(LoginActivity.this).start();
                    } else {
                        utils.showToast(res.getResult().getResultDesc());
                    }
                }

                @Override
                public void onBefore() {
                    super.onBefore();
                    // onBefore and onAfter bracket the request, so the progress indicator is
                    // hidden on both success and error.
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
}
