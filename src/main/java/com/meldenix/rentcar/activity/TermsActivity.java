/*
 * Shows the text stored under the preferences key "protocol" in the content view and closes when
 * the back button is tapped.
 */
package com.meldenix.rentcar.activity;

import android.app.Activity;
import android.widget.TextView;

import com.meldenix.rentcar.R;
import com.meldenix.rentcar.common.PreferencesUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_terms)
public class TermsActivity extends Activity {
    @ViewById
    TextView title;
    @ViewById
    TextView content;

    @Bean
    PreferencesUtil pref;

    @AfterViews
    public void init(){
        // The text is only read here; it must be put into preferences before this screen opens.
        content.setText(pref.getString("protocol"));
    }

    @Click(R.id.action_back)
    public void click(){
        finish();
    }
}
