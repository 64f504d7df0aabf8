/*
 * Hosts three tab fragments (rent, orders, my info) in one container and switches between them by
 * hiding and showing. Setup configures the toolbar, the WeChat and QQ share clients and a push
 * alias from the stored uid, then starts the data chain and a version check. getData walks a fixed
 * list of endpoints one after another through the shared url field, caching each answer in
 * preferences and ending with a broadcast. The back key only sends the task to the background and
 * flags a reload for onResume. An update is downloaded and checked against this app's signature
 * before the installer opens.
 */
package com.meldenix.rentcar.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.squareup.okhttp.Request;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.meldenix.rentcar.R;
import com.meldenix.rentcar.bean.Common;
import com.meldenix.rentcar.common.Constants;
import com.meldenix.rentcar.common.PreferencesUtil;
import com.meldenix.rentcar.common.Utils;
import com.meldenix.rentcar.fragment.MyInfoFragment;
import com.meldenix.rentcar.fragment.MyInfoFragment_;
import com.meldenix.rentcar.fragment.OrderFragment;
import com.meldenix.rentcar.fragment.OrderFragment_;
import com.meldenix.rentcar.fragment.RentFragment;
import com.meldenix.rentcar.fragment.RentFragment_;
import com.meldenix.rentcar.net.OkHttp;
import com.meldenix.rentcar.net.TokenService_;

import java.io.File;
import java.util.Arrays;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_main)
@OptionsMenu(R.menu.menu_main)
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Target codes that share() switches on. Only their being distinct matters.
     */
    private static final int QQ = 3;
    private static final int WX_FRIENDS = 2;
    private static final int WX_HAOYOU = 1;
    /**
     * The fragments are created with the activity and all added in init. Tab switches only hide
     * and show them, so each keeps its state.
     */
    private MyInfoFragment myInfo = new MyInfoFragment_();

    private OrderFragment order = new OrderFragment_();

    private RentFragment rent = new RentFragment_();
    /**
     * Passed to OkHttp.downloadAsyn and receives its start, progress, done and failure messages.
     */
    private Handler mHandler = new DownloadHandler();

    @ViewById RadioGroup tabBar;

    @ViewById FloatingActionButton fab;
    /**
     * 标题
     */
    @ViewById TextView title;
    /**
     * 工具条
     */
    @ViewById Toolbar toolbar;

    @Bean Utils utils;

    @OptionsMenuItem MenuItem menu_share;
    @OptionsMenuItem MenuItem menu_add;
    private PopupWindow pw;

    @Bean PreferencesUtil pref;

    /**
     * Cursor for the getData chain. Each successful step moves it to the next endpoint, so it must
     * be reset to the first one before the chain is run again.
     */
    private String url = "car/getAddrs.json?type=1";
    /**
     * Set only by the back key, so onResume reloads only after the app was sent to the background
     * that way.
     */
    private boolean resume = false;

    private Common share;
    private IWXAPI api;
    private Tencent tencent;

    @AfterViews public void init() {
        instance = this;

        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        api = WXAPIFactory.createWXAPI(MainActivity.this, "YOUR_WX_APP_ID");
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());

        PushManager.getInstance().initialize(getApplicationContext());
        // The alias is "U_" plus the stored uid, so pushes can target the user. onDestroy unbinds
        // the same string.
        PushManager.getInstance().bindAlias(this, "U_" + pref.getString("uid"));
        ((RadioButton) tabBar.getChildAt(1)).setTextColor(getResources().getColor(R.color.btn_normal));

        // All three fragments are added at once and only the rent fragment is left visible.
        getFragmentManager().beginTransaction().add(R.id.content, myInfo).add(R.id.content, order).add(R.id.content, rent)
                .show(rent).hide(order).hide(myInfo).commit();
        getData();
        getVersion();
    }

    @Override protected void onResume() {
        super.onResume();
        if (resume) {
            // Restarts the chain from its first endpoint, since the previous run left url at its
            // last step.
            url = "car/getAddrs.json?type=1";
            getData();
            getVersion();
            resume = false;
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        PushManager.getInstance().unBindAlias(this, "U_" + pref.getString("uid"), true);
    }

    //版本更新
    private void getVersion() {
        // Errors are ignored, so a failed version check shows nothing.
        OkHttp.getAsyn(MainActivity.this, "version/refresh.json", new OkHttp.ResultCallback<Common>() {
            @Override public void onError(Request request, Exception e) {
            }

            @Override public void onResponse(Common res) {
                checkUpdata(res);
            }

        });

    }

    @Override @Click(value = {R.id.fab, R.id.share_haoyou, R.id.share_friends, R.id.share_qq}) public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab: // 联系我们
                // "config" is written by the last step of the getData chain.
                Common common = new Gson().fromJson(pref.getString("config"), Common.class);
                // 配置尚未加载时为空
                if (common != null) {
                    utils.callPhone(common.getAdvisoryNumber());
                }
                break;
            case R.id.share_haoyou:
                // These clicks come through the listeners attached in showPopupWindow, so pw is
                // already set when they run.
                share(WX_HAOYOU);
                pw.dismiss();
                break;
            case R.id.share_friends:
                share(WX_FRIENDS);
                pw.dismiss();
                break;
            case R.id.share_qq:
                share(QQ);
                pw.dismiss();
                break;
        }
    }

    @OptionsItem(value = {R.id.menu_share, R.id.menu_add}) public void menuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add: // 添加订单
                // A stored status of 1 blocks opening the add-order screen and shows a toast
                // instead.
                if(pref.getInt("status", 0) == 1) {
                    utils.showToast(getString(R.string.youhas_not_comfirm_order));
                } else {
                    AddOrderAcitivty_.intent(MainActivity.this).start();
                }
                break;
            case R.id.menu_share: // 分享
                showPopupWindow();
                break;
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        // Back does not finish the activity. It moves the task to the background and flags the
        // reload for onResume.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            resume = true;
            moveTaskToBack(false);
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    private void showPopupWindow() {
        DisplayMetrics metrice = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrice);

        View contenview = LayoutInflater.from(this).inflate(R.layout.popupwindow, null);
        // 声明一个弹出框对象
        pw = new PopupWindow(contenview, metrice.widthPixels / 5 * 2, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        contenview.findViewById(R.id.share_haoyou).setOnClickListener(this);
        contenview.findViewById(R.id.share_friends).setOnClickListener(this);
        contenview.findViewById(R.id.share_qq).setOnClickListener(this);

        // 点击弹出框其他部分弹出框消失
        pw.setFocusable(true);
        // 点击外部关闭弹出框
        pw.setOutsideTouchable(true);
        pw.update();

        pw.setBackgroundDrawable(new ColorDrawable(0x8C888888));

        utils.showLog("" + metrice.widthPixels);
        // 显示弹出对话框
        pw.showAtLocation(toolbar, Gravity.RIGHT | Gravity.TOP, 10, toolbar.getHeight() + (toolbar.getHeight() / 2));
    }

    /**
     * Called for both the button losing and the one gaining the check. Only the newly checked one
     * acts: all labels turn grey, then this one is highlighted.
     */
    @CheckedChange(value = {R.id.orders, R.id.rent, R.id.myInfo}) public void onCheckedChanged(CompoundButton group, boolean checked) {
        if (checked) {
            setTextColor();

            switch (group.getId()) {
                case R.id.orders:
                    fab.setVisibility(View.GONE);
                    title.setText(getResources().getString(R.string.orders));
                    group.setTextColor(getResources().getColor(R.color.btn_normal));
                    // The add-order menu item is visible only on the orders tab.
                    menu_add.setVisible(true);

                    getFragmentManager().beginTransaction().hide(rent).hide(myInfo).show(order).commit();
                    break;

                case R.id.rent:
                    fab.setVisibility(View.VISIBLE);
                    title.setText(getResources().getString(R.string.app_name));
                    group.setTextColor(getResources().getColor(R.color.btn_normal));
                    menu_add.setVisible(false);

                    getFragmentManager().beginTransaction().hide(order).hide(myInfo).show(rent).commit();
                    break;
                case R.id.myInfo:
                    fab.setVisibility(View.GONE);
                    title.setText(getResources().getString(R.string.myInfo));
                    group.setTextColor(getResources().getColor(R.color.btn_normal));
                    menu_add.setVisible(false);

                    getFragmentManager().beginTransaction().hide(order).hide(rent).show(myInfo).commit();
                    break;
            }
        }
    }

    private void setTextColor() {
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            ((RadioButton) tabBar.getChildAt(i)).setTextColor(Color.GRAY);
        }
    }
    /**
     * 事件
     */
    private Handler handler = new MyHandler();

    /**
     * what 1 shows the shared progress indicator and what 0 hides it, so each step of getData can
     * toggle it through one path.
     */
    private class MyHandler extends Handler {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    utils.showProgress();
                    break;
                case 0:
                    utils.dismiss();
                    break;

            }
        }
    }

    /**
     * Each call posts "show progress" and requests the current url. A success stores that
     * endpoint's data under its own key, moves url on and calls itself again. The last step stores
     * config, broadcasts the order-info update and hides progress.
     */
    private void getData() {
        Message m1 = new Message();
        m1.what = 1;
        handler.sendMessage(m1);
        OkHttp.getAsyn(MainActivity.this, url, new OkHttp.ResultCallback<Common>() {
            @Override public void onError(Request request, Exception e) {
                utils.showToast(getString(R.string.internet_isnot_ok_dialog_txt));
                handler.sendEmptyMessage(0);
            }

            @Override public void onResponse(Common res) {
                String code = res.getResult().getResultCode();
                if (Constants.RESULT_OK.equals(code)) {
                    switch (url) {
                        case "car/getAddrs.json?type=1":
                            pref.putString("rentAddr", res.getAddresses().toString());
                            url = "car/getAddrs.json?type=2";
                            getData();
                            break;
                        case "car/getAddrs.json?type=2":
                            pref.putString("returnAddr", res.getAddresses().toString());
                            url = "activity/getActivity.json";
                            getData();
                            break;
                        case "activity/getActivity.json":
                            pref.putString("activity", res.getContent());
                            url = "protocol/getProtocol.json";
                            getData();
                            break;

                        case "protocol/getProtocol.json":
                            pref.putString("protocol", res.getContent());
                            url = "share/getContent.json";
                            getData();
                            break;
                        case "share/getContent.json":
                            pref.putString("sharesLink", res.getLink());
                            pref.putString("sharesContent", res.getContent());
                            url = "user/getMoney.json";
                            getData();
                            break;

                        case "user/getMoney.json":
                            pref.putString("balance", String.valueOf(res.getMoney()));
                            url = "pay/getRecharges.json";
                            getData();
                            break;
                        case "pay/getRecharges.json":
                            pref.putString("recharges", res.getRechargeDTO().toString());
                            url = "config/items.json";
                            getData();
                            break;
                        case "config/items.json":
                            pref.putString("config", res.getItems().toString());

                            sendBroadcast(new Intent("com.meldenix.rentcar.UPDATA_ORDERINFO"));
                            Message m2 = new Message();
                            m2.what = 0;
                            handler.sendMessage(m2);
                            break;
                    }
                } else if (Constants.ERROR_1.equals(code) || Constants.ERROR_2.equals(code) || Constants.ERROR_3.equals(code)) {
                    utils.showToast(getString(R.string.useris_outdate_dialog_txt));
                    finish();
                    LoginActivity_.intent(MainActivity.this).start();
                    TokenService_.intent(getApplicationContext()).stop();
                } else {
                    utils.showToast(res.getResult().getResultDesc());
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    private void checkUpdata(final Common res) {
        String newVer = res.getVersion();
        String oldVer = utils.getVersion();

        // The prompt appears only when utils.compareVersion returns true for the installed and the
        // server version.
        if (utils.compareVersion(oldVer, newVer)) {
            // 提示用户升级
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.create();
            builder.setTitle("版本更新").setMessage("有新版本是否立即更新?");
            builder.setCancelable(false).setPositiveButton("取消", null);
            // The update action sits on the negative button. It downloads res.getUrl() into the
            // external storage root and reports to mHandler.
            builder.setNegativeButton("更新", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    OkHttp.downloadAsyn(res.getUrl(), Environment.getExternalStorageDirectory().getAbsolutePath(), mHandler);
                }
            });

            builder.show();
        }
    }

    /**
     * 下载handler
     */
    class DownloadHandler extends Handler {
        /**
         * Created by message 0. Messages 1 and 2 use it afterwards.
         */
        ProgressDialog pd;

        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    pd = new ProgressDialog(MainActivity.this);
                    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pd.setMessage("正在下载...");
                    pd.setIndeterminate(false);
                    pd.setMax(100);
                    pd.setCancelable(false);
                    pd.show();
                    break;

                case 1:
                    // Percentage from arg2 of arg1, multiplied before dividing to keep integer
                    // precision: arg1 2000 and arg2 500 give 50000 / 2000 = 25.
                    int process = msg.arg2 * 100 / msg.arg1;
                    pd.setProgress(process);
                    break;

                case 2:
                    pd.dismiss();
                    String apkPath = (String) msg.obj;
                    // The downloaded file is installed only if it passes the signature check.
                    // Otherwise it is deleted and a failure toast is shown.
                    if (!isSignedLikeThisApp(apkPath)) {
                        new File(apkPath).delete();
                        utils.showToast("更新失败!");
                        break;
                    }
                    // Cleared before installing, so the next start of the login screen does not
                    // log in automatically.
                    pref.putBoolean("isAuto", false);
                    // 安装软件
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
                    startActivity(intent);

                    // After handing off to the installer, the token service is stopped and this
                    // screen closes.
                    TokenService_.intent(getApplicationContext()).stop();
                    finish();
                    break;

                case 4:
                    // Failure can arrive before message 0 has created the dialog.
                    if (pd != null) {
                        pd.dismiss();
                    }
                    utils.showToast("更新失败!");
                    break;
            }
        }
    }

    /**
     * Returns true only when the archive parses with at least one signature, declares this app's
     * package name, and has signatures equal to the installed ones element by element and in the
     * same order. A lookup failure returns false.
     */
    private boolean isSignedLikeThisApp(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo self = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return getPackageName().equals(archive.packageName) && Arrays.equals(archive.signatures, self.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // 分享
    private void share(int flag) {
        // Link and text come from what the getData chain cached from share/getContent.json.
        share = new Common();

        share.setLink(pref.getString("sharesLink"));
        share.setContent(pref.getString("sharesContent"));
        switch (flag) {
            case WX_HAOYOU:
                shareHaoyou();
                break;
            case WX_FRIENDS:
                shareFriends();
                break;
            case QQ:
                shareQQ();
                break;
        }
    }

    // 分享到微信好友
    private void shareHaoyou() {
        // Sends to a single chat (WXSceneSession). shareFriends sends to the timeline and also
        // requires utils.isSupport.
        if (utils.isInstalled(api)) {

            WXWebpageObject webPage = new WXWebpageObject(share.getLink());
            WXMediaMessage msg = new WXMediaMessage(webPage);
            msg.title = getResources().getString(R.string.app_name);
            msg.description = share.getContent();
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
            // The message thumbnail is built from the app icon.
            msg.thumbData = utils.bmpToByteArray(bitmap, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = utils.buildTransaction("webpage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            api.sendReq(req);
        } else {
            utils.showToast(getString(R.string.wx_isnot_installed_dialog_txt));
        }
    }

    // 分享到微信朋友圈
    private void shareFriends() {
        if (utils.isInstalled(api)) {
            if (utils.isSupport(api)) {
                WXWebpageObject webPage = new WXWebpageObject(share.getLink());
                WXMediaMessage msg = new WXMediaMessage(webPage);
                msg.title = getResources().getString(R.string.app_name);
                msg.description = share.getContent();
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
                msg.thumbData = utils.bmpToByteArray(bitmap, true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = utils.buildTransaction("webpage");
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                api.sendReq(req);
            } else {
                utils.showToast(getString(R.string.wx_isnot_support_dialog_txt));
            }
        } else {
            utils.showToast(getString(R.string.wx_isnot_installed_dialog_txt));
        }
    }

    // 分享到QQ
    private void shareQQ() {
        String path = getResources().getResourceName(R.mipmap.icon);
        System.out.println(path);
        // Parameters read by the QQ SDK. Link and summary come from the cached share content.
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("targetUrl", share.getLink());
        bundle.putString("title", getResources().getString(R.string.app_name));
        bundle.putString("imageUrl", "https://mmbiz.qlogo.cn/mmbiz/LUicIYibibAkOlIibqiaRAI4ff9fIiaJ0vibwFlYiczWu9nxvvsOSEwt95WcuLliaJsibeBqaj4Iia3gtuMiaeGXkYleicSuPvg/0?wx_fmt=png");
        bundle.putString("summary", share.getContent());
        bundle.putString("appName", getResources().getString(R.string.app_name));
        bundle.putInt("cflag", 2);

        tencent.shareToQQ(MainActivity.this, bundle, new BaseUiListener());
    }

    /**
     * All three callbacks are empty, so share results are ignored.
     */
    public class BaseUiListener implements IUiListener {

        @Override public void onCancel() {
        }

        @Override public void onComplete(Object response) {

        }

        @Override public void onError(UiError e) {
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes activity results to the QQ SDK so it can deliver the share outcome to its
        // listener.
        if (tencent != null) {
            tencent.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Assigned in init.
     */
    public static MainActivity instance;
}
