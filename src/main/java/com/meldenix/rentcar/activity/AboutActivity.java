/*
 * Shows an about screen: once views are bound it appends the text from utils.getVersion() to the
 * version label, and a back click closes the activity.
 */
package com.meldenix.rentcar.activity;

import android.app.Activity;
import android.widget.TextView;

import com.meldenix.rentcar.R;
import com.meldenix.rentcar.common.Utils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_about)
public class AboutActivity extends Activity {
    @ViewById protected TextView action_back, version;
    @Bean Utils utils;

    @AfterViews
    public void init() {
        // append keeps the layout's existing label text in front of the version.
        version.append(utils.getVersion());
    }

    @Click(R.id.action_back)
    public void click() {
        finish();
    }
}
