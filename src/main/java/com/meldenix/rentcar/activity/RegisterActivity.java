/*
 * Runs the sign-up screen: it checks the entered phone, code, password and ID card, posts them to
 * user/register.json, and on success logs in at once through user/login.json with the same phone
 * and password. Taps are routed by view id in click to finish, register or getCode. Each network
 * call goes through OkHttp.postAsyn with a callback that shows a toast on a network error or on a
 * result code other than Constants.RESULT_OK. After a successful login the token and uid are
 * stored in preferences, MainActivity_ and TokenService_ are started, and both this screen and the
 * login screen are finished.
 */
package com.meldenix.rentcar.activity;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.meldenix.rentcar.R;
import com.meldenix.rentcar.bean.UserInfo;
import com.meldenix.rentcar.common.Constants;
import com.meldenix.rentcar.common.PreferencesUtil;
import com.meldenix.rentcar.common.TimeToRun;
import com.meldenix.rentcar.common.Utils;
import com.meldenix.rentcar.net.OkHttp;
import com.meldenix.rentcar.net.TokenService_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_register)
public class RegisterActivity extends Activity {
    @ViewById
    protected TextView action_back;
    @ViewById
    protected EditText et_phonenum;
    @ViewById
    protected EditText et_code;
    @ViewById
    protected EditText et_pass;
    @ViewById
    protected EditText et_repass;
    @ViewById
    protected EditText et_card;
    @ViewById
    Button btn_code;

    @Bean
    Utils utils;

    @AfterViews
    public void init(){

    }

    /**
     * One handler serves three ids; bt_register has no field in this class and is matched here
     * only by its id.
     */
    @Click({R.id.action_back,R.id.bt_register,R.id.btn_code})
    public void click(View v){
        switch(v.getId()){
            case R.id.action_back:
                finish();
                break;
            case R.id.bt_register:
                register();
                break;
            case R.id.btn_code:
                getCode();
                break;
        }
    }

    /**
     * The checks run in the order phone, code, password, repeat, ID card, and the first failure
     * shows its toast and returns before any request is made. Inputs are trimmed first, so a
     * password typed as "12345 " counts as 5 characters and fails the length check.
     */
    private void register(){
        String phone = et_phonenum.getText().toString().trim();
        String code = et_code.getText().toString().trim();
        String pass = et_pass.getText().toString().trim();
        String repass = et_repass.getText().toString().trim();
        String card = et_card.getText().toString().trim();
        if(!utils.isPhoneNumber(phone)){
            utils.showToast(getString(R.string.please_input_phone_dialog_txt));
            return;
        }
        if(utils.isEmtity(code)){
            utils.showToast(getString(R.string.please_input_code_dialog_txt));
            return;
        }
        if(utils.isEmtity(pass)||pass.length()<6){
            utils.showToast(getString(R.string.please_input_sixpwd_dialog_txt));
            return;
        }
        if(!pass.equals(repass)){
            utils.showToast(getString(R.string.repwd_not_dialog_txt));
            return;
        }

        if(!utils.isIdCard(card)){
            utils.showToast(getString(R.string.please_input_idcard_dialog_txt));
            return;
        }

        UserInfo userInfo = new UserInfo();
        userInfo.setUsername(phone);
        // The request carries the value returned by utils.toMD5, not the typed password, and the
        // ID card number goes into the user_id field.
        userInfo.setPasswd(utils.toMD5(pass));
        userInfo.setCode(code);
        userInfo.setUser_id(card);
        OkHttp.postAsyn(RegisterActivity.this, "user/register.json", userInfo, new OkHttp.ResultCallback<UserInfo>() {
            @Override
            public void onError(Request request, Exception e) {
                utils.showToast(getString(R.string.internet_isnot_ok_dialog_txt));
            }

            @Override
            public void onResponse(UserInfo res) {
                utils.showLog("注册成功" + res.toString());

                // Calling equals on the constant means a null result code falls to the else branch
                // instead of throwing.
                if(Constants.RESULT_OK.equals(res.getResult().getResultCode())){
                    utils.showToast("注册成功");
                    // login() reads the phone and password fields again rather than reusing these
                    // locals.
                    login();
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

    private void getCode(){
        String phone = et_phonenum.getText().toString().trim();
        if(!utils.isPhoneNumber(phone)){
            utils.showToast(getString(R.string.please_input_phone_dialog_txt));
            return;
        }
        // TimeToRun gets the code button and a Handler bound to the UI thread's looper, and it is
        // created before the request is sent, so it runs even when the request later fails.
        new TimeToRun(btn_code,new Handler());

        OkHttp.postAsyn(RegisterActivity.this, "code/send.json", new UserInfo(phone), new OkHttp.ResultCallback<UserInfo>() {
            @Override
            public void onError(Request request, Exception e) {
                utils.showToast(getString(R.string.internet_isnot_ok_dialog_txt));
            }

            @Override
            public void onResponse(UserInfo res) {
                utils.showLog("获取验证码成功" + res.toString());
                if(Constants.RESULT_OK.equals(res.getResult().getResultCode())){
                    utils.showToast(getString(R.string.please_seecode_msg_dialog_txt));
                }else{
                    utils.showToast(res.getResult().getResultDesc());
                }

            }
        });
    }


    /**
     * Kept as a field so the login callback, which runs later, stores the same phone that was
     * submitted.
     */
    String phone;
    @Bean
    PreferencesUtil preferencesUtil;
    private void login(){
        phone = et_phonenum.getText().toString().trim();
        String pass = et_pass.getText().toString().trim();
        OkHttp.postAsyn(RegisterActivity.this, "user/login.json", new UserInfo(phone, utils.toMD5(pass)), new OkHttp.ResultCallback<UserInfo>() {
            @Override
            public void onError(Request request, Exception e) {
                utils.showToast(getString(R.string.internet_isnot_ok_dialog_txt));
            }

            @Override
            public void onResponse(UserInfo res) {
                utils.showLog("登录成功" + res.toString());
                if(Constants.RESULT_OK.equals(res.getResult().getResultCode())){
                    // The stored session has no saved password and no auto-login; the token and
                    // uid come from the login response.
                    preferencesUtil.putString("username",phone);
                    preferencesUtil.putBoolean("savepwd",false);
                    preferencesUtil.putString("password", null);
                    preferencesUtil.putBoolean("isAuto",false);
                    preferencesUtil.putString("token", res.getToken());
                    preferencesUtil.putString("uid",res.getUid());
                    MainActivity_.intent(RegisterActivity.this).start();
                    RegisterActivity.this.finish();
                    // Finishes the login screen through LoginActivity's static instance field, in
                    // addition to finishing this screen.
                    LoginActivity.instance.finish();
                    // Started with the application context, so the service is not tied to this
                    // activity, which has just been finished.
                    TokenService_.intent(getApplicationContext()).start();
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
