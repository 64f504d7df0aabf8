/*
 * Robolectric tests of the main screen a logged-in user reaches: each test opens MainActivity_
 * through the inherited helpers, lets its loads answer from the test backend, and then checks what
 * landed in shared preferences, the rent form, the tabs, the toolbar menu, the share popup and the
 * update dialog. The private openMain adds a wait for the rent form on top of the inherited one,
 * so tests that read the form start from a filled one. updateOffer picks the update dialog out of
 * every dialog shown so far, for the two version tests.
 */
package com.meldenix.rentcar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.meldenix.rentcar.activity.MainActivity_;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 7 to 11, through MainActivity_ as the app opens it after login.
 */
public class MainTest extends AppTestBase {

    /** Opens the main screen of a new user and waits for the rent form to be filled. */
    private MainActivity_ openMain() throws Exception {
        // The rent form counts as filled once the pick-up spinner has an adapter; without this
        // wait, reads of its items or prices could run before the form is filled.
        MainActivity_ main = openMain("13900000001");
        waitFor(() -> ((Spinner) main.findViewById(R.id.rent_getaddrSpinner)).getAdapter() != null);
        return main;
    }

    @Test
    public void startUpFillsPreferencesRentFormAndMyInfo() throws Exception {
        MainActivity_ main = openMain();

        // config is stored as JSON text and is parsed here to read its insurance field, which
        // feeds the insurance price on the form.
        assertEquals("50", new org.json.JSONObject(pref().getString("config", "")).getString("insurance"));
        assertTrue(pref().getString("protocol", "").startsWith("租车服务条款"));
        assertEquals("https://rentcar.example.com/app", pref().getString("sharesLink", ""));
        assertEquals("0.0", pref().getString("balance", ""));
        assertTrue(pref().getString("recharges", "").contains("充500元送80元"));
        Spinner rentAddr = (Spinner) main.findViewById(R.id.rent_getaddrSpinner);
        // Three pick-up entries against two return entries, with index 1 of the pick-up list
        // checked by its text.
        assertEquals(3, rentAddr.getAdapter().getCount());
        assertEquals("机场取车点", rentAddr.getAdapter().getItem(1));
        assertEquals(2, ((Spinner) main.findViewById(R.id.return_addrSpinner)).getAdapter().getCount());
        View screen = main.getWindow().getDecorView();
        // Prices as the form shows them: insurance 50 plus service fee 15 gives the total of 65.
        assertEquals("50.0元", text(screen, R.id.rent_getInsurance));
        assertEquals("15.0元", text(screen, R.id.rent_getService_fee));
        assertEquals("65.0元", text(screen, R.id.rent_getCount));
        // The My info fields are filled during start-up too, with the logged-in phone and the
        // stored balance of 0.0, before that tab is ever opened.
        assertEquals("13900000001", text(screen, R.id.et_phonenum));
        assertEquals("当前余额：0.0元", text(screen, R.id.tv_balance));
    }

    @Test
    public void startUpWithoutTheServerSaysSoAndDropsTheProgress() throws Exception {
        // The logged-in state and the unreachable server are set before the activity is built, so
        // its first loads already meet the failure.
        loggedIn("13900000001");
        serverUp(false);
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        waitForToast(main.getString(R.string.internet_isnot_ok_dialog_txt));
        // The progress dialog must be the latest dialog and must be dismissed, so a failed
        // start-up does not leave it over the screen.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tabsSwitchTitleFabAndAddMenu() throws Exception {
        MainActivity_ main = openMain();
        View screen = main.getWindow().getDecorView();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);

        // Each tab sets the toolbar title, the call button's visibility, the add item in the
        // toolbar menu and which panel shows; of the three, the orders tab is the one with the add
        // item and without the call button.
        click(screen, R.id.orders);
        assertEquals("订单", text(screen, R.id.title));
        assertEquals(View.GONE, main.findViewById(R.id.fab).getVisibility());
        assertTrue(toolbar.getMenu().findItem(R.id.menu_add).isVisible());
        assertTrue(main.findViewById(R.id.list).isShown());

        click(screen, R.id.myInfo);
        assertEquals("我的", text(screen, R.id.title));
        assertFalse(toolbar.getMenu().findItem(R.id.menu_add).isVisible());
        assertTrue(main.findViewById(R.id.tv_balance).isShown());
        assertFalse(main.findViewById(R.id.list).isShown());

        click(screen, R.id.rent);
        assertEquals("租车", text(screen, R.id.title));
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());
        assertFalse(toolbar.getMenu().findItem(R.id.menu_add).isVisible());
        assertTrue(main.findViewById(R.id.rent_panel).isShown());
    }

    @Test
    public void fabDialsTheAdvisoryNumber() throws Exception {
        MainActivity_ main = openMain();

        click(main.getWindow().getDecorView(), R.id.fab);

        // The call goes out as an ACTION_CALL intent with a tel: URI, recorded by the Robolectric
        // application shadow.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4008001234", call.getDataString());
    }

    @Test
    public void shareSendsStoredLinkToWeChatFriendMomentsAndQQ() throws Exception {
        MainActivity_ main = openMain();
        // Two WeChat targets and QQ; the menu is reopened for each because picking a target closes
        // the popup, as the assert after the click checks.
        int[] ids = {R.id.share_haoyou, R.id.share_friends, R.id.share_qq};
        for (int id : ids) {
            shadowOf(main).clickMenuItem(R.id.menu_share);
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            popup.getContentView().findViewById(id).performClick();
            assertFalse(popup.isShowing());
            if (id != R.id.share_qq) {
                // Only the WeChat targets leave a request with WXAPIFactory: friend share uses the
                // session scene and moments the timeline scene, both with the stored share link
                // and the same description.
                SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq();
                assertEquals(id == R.id.share_haoyou ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline, req.scene);
                assertEquals("https://rentcar.example.com/app", req.message.mediaObject.webpageUrl);
                assertEquals("手机租车，取还方便，快来试试吧", req.message.description);
            }
        }
        // QQ's share is read once after the loop from the bundle Tencent last received, with the
        // link as targetUrl and the description as summary.
        Bundle qq = Tencent.lastShare();
        assertEquals("https://rentcar.example.com/app", qq.getString("targetUrl"));
        assertEquals("手机租车，取还方便，快来试试吧", qq.getString("summary"));
    }

    @Test
    public void newerVersionDownloadsWithProgressThenRefusesUnsignedFile() throws Exception {
        // The backend reports 1.1 while the app is 1.0, as the about screen test shows, so
        // start-up offers an update.
        backend.setVersion("1.1");
        openMain();
        waitFor(() -> updateOffer() != null);
        // In this dialog the negative button is the one that starts the download.
        updateOffer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        waitForToast("更新失败!");
        // The latest dialog is the download progress: it reached 100 and was dismissed, and the
        // failure leaves no rentcar-1.1.apk in external storage.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "rentcar-1.1.apk").exists());
    }

    @Test
    public void sameVersionOffersNoUpdate() throws Exception {
        openMain();
        // Settling first gives the version check its chance to answer, so a null here means no
        // offer rather than one not yet made.
        settle();
        assertNull(updateOffer());
    }

    /** The update dialog, if one was shown (the app's progress dialogs aside). */
    private static AlertDialog updateOffer() {
        // ProgressDialog is a subclass of AlertDialog, so it is excluded by type; the first other
        // AlertDialog among all dialogs shown so far is returned, or null when there is none.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
