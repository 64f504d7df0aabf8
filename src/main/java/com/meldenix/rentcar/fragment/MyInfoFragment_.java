/*
 * Subclass that puts MyInfoFragment's annotations into effect. onCreate injects the two beans,
 * fills the broadcast filter and registers the receiver on the activity. onCreateView inflates the
 * layout when the parent supplies none. onViewCreated triggers onViewChanged, which binds the view
 * fields and click listeners. Broadcasts reach the parent's onReceive through onReceiveReceiver_,
 * which stays registered from onCreate until onDestroy.
 */
package com.meldenix.rentcar.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldenix.rentcar.R;
import com.meldenix.rentcar.common.PreferencesUtil_;
import com.meldenix.rentcar.common.Utils_;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MyInfoFragment_ extends MyInfoFragment implements HasViews, OnViewChangedListener {

    /**
     * Root returned from onCreateView. findViewById searches only inside it, and onDestroyView
     * clears it.
     */
    private View contentView_;

    /**
     * Holds listeners registered while it is the current notifier; notifyViewChanged calls each of
     * them with this fragment.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Starts empty; init_ adds the two actions before onCreate registers the receiver.
     */
    private final IntentFilter intentFilter = new IntentFilter();
    private final BroadcastReceiver onReceiveReceiver_ = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            MyInfoFragment_.this.onReceive(intent);
        }
    };

    public MyInfoFragment_() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier current while init_ registers on it, then restores the
        // previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Registered on the hosting activity and removed in onDestroy, not onDestroyView.
        getActivity().registerReceiver(onReceiveReceiver_, intentFilter);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView.
        return (contentView_ == null)?null:contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // MyInfoFragment does not override onCreateView, so the base Fragment returns null and
        // fragment_myinfo is inflated here without being attached to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_myinfo, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        pref = PreferencesUtil_.getInstance_(getActivity());
        utils = Utils_.getInstance_(getActivity());
        // These literals equal Constants.UPDATA_UI and Constants.PAY_OK, the actions named in the
        // parent's @Receiver.
        intentFilter.addAction("com.meldenix.rentcar.UPDATA_ORDERINFO");
        intentFilter.addAction("com.meldenix.rentcar.PAY_OK");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs once the view exists, so the lookups in onViewChanged search the inflated layout.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MyInfoFragment_.FragmentBuilder_ builder() {
        return new MyInfoFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Fields are reassigned each time the view is created; an id missing from the layout
        // leaves its field null.
        tv_about = ((TextView) hasViews.findViewById(R.id.tv_about));
        tv_uppwd = ((TextView) hasViews.findViewById(R.id.tv_uppwd));
        et_phonenum = ((TextView) hasViews.findViewById(R.id.et_phonenum));
        et_oldpwd = ((TextView) hasViews.findViewById(R.id.et_oldpwd));
        tv_terms = ((TextView) hasViews.findViewById(R.id.tv_terms));
        et_newpwd = ((TextView) hasViews.findViewById(R.id.et_newpwd));
        tv_chongzhi = ((TextView) hasViews.findViewById(R.id.tv_chongzhi));
        tv_y2 = ((ImageView) hasViews.findViewById(R.id.tv_y2));
        rl_uppwd = ((RelativeLayout) hasViews.findViewById(R.id.rl_uppwd));
        tv_balance = ((TextView) hasViews.findViewById(R.id.tv_balance));
        // A listener is attached only if its view exists. Every listener forwards to click, which
        // switches on the view id.
        if (tv_uppwd!= null) {
            tv_uppwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    click(view);
                }
            });
        }
        if (tv_chongzhi!= null) {
            tv_chongzhi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    click(view);
                }
            });
        }
        if (tv_terms!= null) {
            tv_terms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    click(view);
                }
            });
        }
        // The two buttons have no fields, so they are looked up only to attach their listeners.
        View view_btn_uppwd = hasViews.findViewById(R.id.btn_uppwd);
        if (view_btn_uppwd!= null) {
            view_btn_uppwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    click(view);
                }
            });
        }
        if (tv_about!= null) {
            tv_about.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    click(view);
                }
            });
        }
        View view_btn_loginout = hasViews.findViewById(R.id.btn_loginout);
        if (view_btn_loginout!= null) {
            view_btn_loginout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    click(view);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Balances the registration made in onCreate.
        getActivity().unregisterReceiver(onReceiveReceiver_);
        super.onDestroy();
    }

    /**
     * build returns a new instance carrying the arguments collected in args.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<MyInfoFragment_.FragmentBuilder_, MyInfoFragment>
    {


        @Override
        public MyInfoFragment build() {
            MyInfoFragment_ fragment_ = new MyInfoFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
