package com.meldenix.rentcar;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldenix.rentcar.activity.CarListActivity_;
import com.meldenix.rentcar.activity.MainActivity_;
import com.meldenix.rentcar.net.OkHttp;
import com.squareup.okhttp.Dispatcher;
import com.squareup.okhttp.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;

import static backend.Backend.md5;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in on a free port for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Backend backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend(0);
        serverUp(true);
        app = RuntimeEnvironment.getApplication();
    }

    /** Points the app at the backend stand-in, or, with up false, at a port where nothing answers. */
    protected void serverUp(boolean up) {
        System.setProperty("rentcar.host", "http://127.0.0.1:" + (up ? backend.port() : 1));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected SharedPreferences pref() {
        return app.getSharedPreferences("rentcar", 0);
    }

    /** Logs a user in as the login screen leaves it: token, uid and name stored. */
    protected String loggedIn(String phone) {
        String token = backend.addUser(phone, md5("123456"));
        pref().edit().putString("token", token).putString("username", phone).commit();
        return token;
    }

    /** Opens the main screen as after login and waits for its start-up chain to store the config. */
    protected MainActivity_ openMain(String phone) throws Exception {
        if (pref().getString("token", "").isEmpty()) {
            loggedIn(phone);
        }
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        waitFor(() -> !pref().getString("config", "").isEmpty());
        return main;
    }

    /** A request to the backend as the logged-in app sends it; json null for a GET. */
    protected JsonObject call(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port() + "/" + path).openConnection();
        connection.setRequestProperty("token", pref().getString("token", ""));
        if (json != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(json.getBytes("UTF-8"));
        }
        return JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), "UTF-8")).getAsJsonObject();
    }

    /** Places an order of car type 1 (150 a day), no seats, no insurance; returns its id. */
    protected String placeOrder(String getTime, int days) throws Exception {
        return call("order/postOrder.json", "{\"car_typeID\":1,\"days\":" + days + ",\"get_time\":\"" + getTime
                + "\",\"get_addr\":\"机场取车点\",\"child_seat\":0,\"insurance\":0}").get("order_id").getAsString();
    }

    /** Pays an order from a balance set to cover it. */
    protected void payFromBalance(String phone, String orderId) throws Exception {
        backend.setMoney(phone, 10000);
        assertEquals("200102", call("pay/getParams.json?payType=wx&isBalance=1&orderId=" + orderId, null)
                .getAsJsonObject("result").get("resultCode").getAsString());
        backend.setMoney(phone, 0);
    }

    /** Sets the open date-time picker to when, the month as a user's turn of it does, and presses 确定. */
    protected static void pick(Calendar when) {
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.year)).setValue(when.get(Calendar.YEAR));
        NumberPicker month = (NumberPicker) picker.findViewById(R.id.mouth);
        month.setValue(when.get(Calendar.MONTH) + 1);
        shadowOf(month).getOnValueChangeListener().onValueChange(month, 0, month.getValue());
        ((NumberPicker) picker.findViewById(R.id.dayOfMouth)).setValue(when.get(Calendar.DAY_OF_MONTH));
        ((NumberPicker) picker.findViewById(R.id.hour)).setValue(when.get(Calendar.HOUR_OF_DAY));
        ((NumberPicker) picker.findViewById(R.id.minute)).setValue(when.get(Calendar.MINUTE) / 10);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks car row from the car list that screen opened by tapping rent_getType. */
    protected void pickCar(android.app.Activity screen, int row) throws Exception {
        click(screen.getWindow().getDecorView(), R.id.rent_getType);
        Intent request = waitForStarted(CarListActivity_.class);
        CarListActivity_ cars = Robolectric.buildActivity(CarListActivity_.class, request).setup().get();
        ListView list = (ListView) cars.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        list.getAdapter().getView(row, null, list).performClick();
        shadowOf(screen).receiveResult(request, android.app.Activity.RESULT_OK, shadowOf(cars).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The action of the broadcast the app sent back broadcasts before its last one (0: the last). */
    protected String broadcastAction(int back) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1 - back).getAction();
    }

    protected static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Runs the main looper until condition holds, as the app's answers arrive from the backend. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Waits until every request the app has sent is answered and each answer is handled. */
    protected void settle() throws Exception {
        Field field = OkHttp.class.getDeclaredField("client");
        field.setAccessible(true);
        Dispatcher calls = ((OkHttpClient) field.get(null)).getDispatcher();
        waitFor(() -> calls.getRunningCallCount() + calls.getQueuedCallCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    protected void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for the next activity the app starts and returns its intent. */
    protected Intent waitForStarted(Class<?> activity) throws Exception {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Taps a view and lets the main thread settle, as after a user's tap. */
    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
