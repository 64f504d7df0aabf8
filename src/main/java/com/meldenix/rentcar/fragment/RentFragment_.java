/*
 * Subclass of RentFragment that supplies its wiring. onCreate installs this fragment's view-change
 * notifier, injects pref and utils, fills the intent filter and registers a broadcast receiver on
 * the host activity that forwards to onReceive. onCreateView supplies the fragment_rent layout,
 * and onViewCreated triggers onViewChanged, which binds every view field by id, routes clicks to
 * click(View) and the insurance checkbox to onCheckedChanged, and finally calls init(). onDestroy
 * unregisters the receiver, onActivityResult forwards request code 1, and FragmentBuilder_ creates
 * instances carrying arguments.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldenix.rentcar.R;
import com.meldenix.rentcar.common.PreferencesUtil_;
import com.meldenix.rentcar.common.Utils_;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RentFragment_
    extends RentFragment
    implements HasViews, OnViewChangedListener
{


    /**
     * Root view from onCreateView; null before it and after onDestroyView, which is what
     * findViewById returns then.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes onViewChangedNotifier_ current so registerOnViewChangedListener in
        // init_ adds this fragment to it; the previous notifier is restored at the end.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate and before registration, so the beans exist and the
        // filter already holds both actions when the receiver is registered.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Registered on the host activity; the matching unregister is in onDestroy on the same
        // activity.
        getActivity().registerReceiver(onReceiveReceiver_, intentFilter1_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the base class gives no view, fragment_rent is inflated with attachToRoot false,
        // leaving attachment to the framework.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_rent, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared so lookups after the view is gone return null instead of reaching the old
        // hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    private final IntentFilter intentFilter1_ = new IntentFilter();
    /**
     * Passes every matching broadcast to RentFragment.onReceive; the context argument is not used.
     */
    private final BroadcastReceiver onReceiveReceiver_ = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            RentFragment_.this.onReceive(intent);
        }

    };
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Only actions added here reach onReceive: UPDATA_ORDERINFO and PUSH_RECEIVER.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        pref = PreferencesUtil_.getInstance_(getActivity());
        utils = Utils_.getInstance_(getActivity());
        intentFilter1_.addAction("com.meldenix.rentcar.UPDATA_ORDERINFO");
        intentFilter1_.addAction("com.meldenix.rentcar.PUSH_RECEIVER");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged with this fragment as the view source, so lookups go through
        // contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is bound by id; an id missing from the layout leaves its field null.
        rentc_child = ((TextView) hasViews.findViewById(R.id.rentc_child));
        return_panel = ((RelativeLayout) hasViews.findViewById(R.id.return_panel));
        rentc_service_fee = ((TextView) hasViews.findViewById(R.id.rentc_service_fee));
        return_type = ((TextView) hasViews.findViewById(R.id.return_type));
        rent_getInsuranceBox = ((CheckBox) hasViews.findViewById(R.id.rent_getInsuranceBox));
        btn_pay = ((Button) hasViews.findViewById(R.id.btn_pay));
        rent_getInsurance = ((TextView) hasViews.findViewById(R.id.rent_getInsurance));
        rent_getChildSpinner = ((Spinner) hasViews.findViewById(R.id.rent_getChildSpinner));
        returnc_count = ((TextView) hasViews.findViewById(R.id.returnc_count));
        return_ConfirmPanel = ((RelativeLayout) hasViews.findViewById(R.id.return_ConfirmPanel));
        returnc_layout = ((LinearLayout) hasViews.findViewById(R.id.returnc_layout));
        return_zhidingPanel = ((RelativeLayout) hasViews.findViewById(R.id.return_zhidingPanel));
        return_day = ((TextView) hasViews.findViewById(R.id.return_day));
        return_reDate = ((TextView) hasViews.findViewById(R.id.return_reDate));
        rentc_addr = ((TextView) hasViews.findViewById(R.id.rentc_addr));
        rentc_type = ((TextView) hasViews.findViewById(R.id.rentc_type));
        rentc_insure = ((TextView) hasViews.findViewById(R.id.rentc_insure));
        returnc_zhiding = ((TextView) hasViews.findViewById(R.id.returnc_zhiding));
        rent_gettime = ((TextView) hasViews.findViewById(R.id.rent_gettime));
        rent_getType = ((TextView) hasViews.findViewById(R.id.rent_getType));
        returnc_tv_confirmtext = ((TextView) hasViews.findViewById(R.id.returnc_tv_confirmtext));
        rentc_relative = ((RelativeLayout) hasViews.findViewById(R.id.rentc_relative));
        return_zhiding = ((TextView) hasViews.findViewById(R.id.return_zhiding));
        returnc_type = ((TextView) hasViews.findViewById(R.id.returnc_type));
        return_reTypeSpinner = ((Spinner) hasViews.findViewById(R.id.return_reTypeSpinner));
        return_addrSpinner = ((Spinner) hasViews.findViewById(R.id.return_addrSpinner));
        rentComfirm_panel = ((RelativeLayout) hasViews.findViewById(R.id.rentComfirm_panel));
        rent_day = ((TextView) hasViews.findViewById(R.id.rent_day));
        returnc_reType = ((TextView) hasViews.findViewById(R.id.returnc_reType));
        returnc_date = ((TextView) hasViews.findViewById(R.id.returnc_date));
        returnc_zhidingPanel = ((RelativeLayout) hasViews.findViewById(R.id.returnc_zhidingPanel));
        returnc_addr = ((TextView) hasViews.findViewById(R.id.returnc_addr));
        rentc_date = ((TextView) hasViews.findViewById(R.id.rentc_date));
        rentc_count = ((TextView) hasViews.findViewById(R.id.rentc_count));
        rentc_img = ((ImageView) hasViews.findViewById(R.id.rentc_img));
        return_price = ((TextView) hasViews.findViewById(R.id.return_price));
        rent_panel = ((RelativeLayout) hasViews.findViewById(R.id.rent_panel));
        return_date = ((TextView) hasViews.findViewById(R.id.return_date));
        rent_getPrice = ((TextView) hasViews.findViewById(R.id.rent_getPrice));
        rentc_layout = ((LinearLayout) hasViews.findViewById(R.id.rentc_layout));
        rent_getChild = ((TextView) hasViews.findViewById(R.id.rent_getChild));
        rentc_day = ((TextView) hasViews.findViewById(R.id.rentc_day));
        rentc_price = ((TextView) hasViews.findViewById(R.id.rentc_price));
        rent_getCount = ((TextView) hasViews.findViewById(R.id.rent_getCount));
        returnc_relative = ((RelativeLayout) hasViews.findViewById(R.id.returnc_relative));
        rent_getService_fee = ((TextView) hasViews.findViewById(R.id.rent_getService_fee));
        rent_getaddrSpinner = ((Spinner) hasViews.findViewById(R.id.rent_getaddrSpinner));
        // rent_add, rent_sub, btn_rent and btn_return are not kept in fields; only a listener is
        // attached, and each is null-checked first.
        View view_add = hasViews.findViewById(R.id.rent_add);
        if (view_add!= null) {
            view_add.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    RentFragment_.this.click(view);
                }

            }
            );
        }
        View view_sub = hasViews.findViewById(R.id.rent_sub);
        if (view_sub!= null) {
            view_sub.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    RentFragment_.this.click(view);
                }

            }
            );
        }
        View view_rent = hasViews.findViewById(R.id.btn_rent);
        if (view_rent!= null) {
            view_rent.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    RentFragment_.this.click(view);
                }

            }
            );
        }
        View view_return = hasViews.findViewById(R.id.btn_return);
        if (view_return!= null) {
            view_return.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    RentFragment_.this.click(view);
                }

            }
            );
        }
        // These listeners use fields bound above, so binding must come first; every one of them
        // sends the clicked view to the same click(View) handler.
        if (rent_gettime!= null) {
            rent_gettime.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    RentFragment_.this.click(view);
                }

            }
            );
        }
        if (return_reDate!= null) {
            return_reDate.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    RentFragment_.this.click(view);
                }

            }
            );
        }
        if (rent_getType!= null) {
            rent_getType.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    RentFragment_.this.click(view);
                }

            }
            );
        }
        if (btn_pay!= null) {
            btn_pay.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    RentFragment_.this.click(view);
                }

            }
            );
        }
        if (rent_getInsuranceBox!= null) {
            // Insurance checkbox changes go to onCheckedChanged with the new checked state.
            rent_getInsuranceBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    RentFragment_.this.onCheckedChanged(compoundButton, isChecked);
                }

            }
            );
        }
        // init() runs last, after every field is bound and every listener attached, so it can use
        // them.
        init();
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate; it stays registered for the whole
        // fragment lifetime, not only while the view exists.
        getActivity().unregisterReceiver(onReceiveReceiver_);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is passed to OnActivityResult with the result code and data; other
        // codes go only to the base class.
        switch (requestCode) {
            case 1:
                OnActivityResult(resultCode, data);
                break;
        }
    }

    /**
     * Builder whose args become the fragment's arguments.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<RentFragment_ .FragmentBuilder_, RentFragment>
    {


        @Override
        public RentFragment build() {
            // Creates the subclass so the wiring above applies, while returning the RentFragment
            // type.
            RentFragment_ fragment_ = new RentFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
