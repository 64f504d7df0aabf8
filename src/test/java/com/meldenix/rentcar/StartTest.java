/*
 * Stores a name, a password and the save-password flag in the rentcar preferences. It then checks
 * that the launch intent opens the login screen, and that the screen comes up with both fields
 * filled and the box ticked.
 */
package com.meldenix.rentcar;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.meldenix.rentcar.activity.LoginActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensLoginFilledFromSavedNameAndRememberedPassword() {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the values are in place before setup() builds the
        // screen that reads them.
        context.getSharedPreferences("rentcar", Context.MODE_PRIVATE).edit()
                .putString("username", "13800000001").putString("password", "secret1")
                .putBoolean("savepwd", true).commit();

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity_.class.getName(), launch.getComponent().getClassName());

        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class, launch).setup().get();
        assertEquals("13800000001", ((EditText) login.findViewById(R.id.et_username)).getText().toString());
        assertEquals("secret1", ((EditText) login.findViewById(R.id.et_password)).getText().toString());
        assertTrue(((CheckBox) login.findViewById(R.id.cb_savepwd)).isChecked());
    }
}
