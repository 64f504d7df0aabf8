/*
 * Starts the backend on its fixed port and points the rentcar.host property at it. It then builds
 * whichever activity the package declares as launcher, from the launch intent the system would
 * use, and prints the visible text of its window depth first. It asserts nothing, so it passes
 * whatever the screen shows.
 */
package com.meldenix.rentcar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/**
 * Brings up the backend stand-in on Backend.PORT, starts the app as its launcher does, under
 * Robolectric, and prints what the screen shows. Not one of the tests: the README's start command
 * runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        new Backend(Backend.PORT);
        // Set before the activity is built, so a read during its startup already finds the local
        // server.
        System.setProperty("rentcar.host", "http://127.0.0.1:" + Backend.PORT);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity to resumed before its window is printed.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("== " + launcher.getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text prints the hint in brackets. A view without an id prints no name, and a
            // checkable one gets [x] or [ ] in front.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            String checked = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println(checked + id + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
