/*
 * Builds the phone-login screen inside a ContainerActivity, inflating layouts and finding views by
 * resource name. A back button finishes the activity, and a fragment tab host gets one tab per
 * entry of fragmentArray, labelled from mTextviewArray at the same index. Every key-down and back
 * press is reported as handled by returning true. A result with request code 1 and result code 10
 * is passed up to the activity's caller as result code 10, and the screen closes.
 */
package com.nordevik.views;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.nordevik.interfaces.IContainerView;
import com.nordevik.views.activitys.ContainerActivity;
import com.nordevik.views.zdy.HYGameFragmentTabHost;

/**
 * 登录界面
 */

public class HYGamePhoneLoginView implements IContainerView{
    private LayoutInflater layoutInflater;
    private HYGameFragmentTabHost mTabHost;
    private ContainerActivity activity;
    @SuppressWarnings("rawtypes")
    private Class fragmentArray[] = {FragmentPhoneLoginByPwd.class, FragmentPhoneLoginByCode.class};
    /**
     * Each label is also used as the tab's tag.
     */
    private String mTextviewArray[] = {"密码登录", "验证码登录"};
    private Button nordevik_phone_login_bt_back;


    @SuppressWarnings("rawtypes")
    public HYGamePhoneLoginView(final ContainerActivity activity, Bundle bundle) {
        this.activity = activity;

        // Must run before any findViewById below, since every view comes from this layout.
        activity.setContentView(getIdentifier("nordevik_phone_login_view", "layout"));

        nordevik_phone_login_bt_back = activity.findViewById(getIdentifier("nordevik_phone_login_bt_back", "id"));
        nordevik_phone_login_bt_back.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        layoutInflater = LayoutInflater.from(activity);
        mTabHost = activity.findViewById(getIdentifier("nordevik_phone_login_tabhost", "id"));
        // setup must precede addTab. The last id names the container where the tab fragments are
        // placed.
        mTabHost.setup(activity, activity.getSupportFragmentManager(), getIdentifier("nordevik_phone_login_realtabcontent", "id"));

        int count = fragmentArray.length;
        for (int i = 0; i < count; i++) {
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextviewArray[i]).setIndicator(getTabItemView(i));
            mTabHost.addTab(tabSpec, fragmentArray[i], null);
            // getChildAt(i) is the indicator view just added for tab i, given a background
            // selector for its selected state.
            mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(getIdentifier("nordevik_selector_tab_background", "drawable"));
        }
    }

    @Override
    public void onDestroy() {
    }


    private View getTabItemView(int index) {
        // Inflated with no parent; addTab attaches it as the indicator.
        View view = layoutInflater.inflate(getIdentifier("nordevik_phone_login_tab_item", "layout"), null);
        TextView textView = view.findViewById(getIdentifier("nordevik_phone_login_tab_title_tv", "id"));
        textView.setText(mTextviewArray[index]);
        return view;
    }

    @Override
    public void onResume() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for every key code, marking the event handled to the caller.
        return true;
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        Log.d("kxd", "onResult requestCode = " + requestCode + ", resultCode = " + resultCode);

        // Only the pair (1, 10) acts: it sets result 10 with an empty Intent, so data is not
        // forwarded, and finishes. Other pairs are only logged.
        if (1 == requestCode && 10 == resultCode) {
            Intent intent = new Intent();
            activity.setResult(10, intent);
            activity.finish();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Always reports the back press as handled.
        return true;
    }

    @Override
    public int getIdentifier(String name, String type) {
        // Returns 0 when no resource with that name and type exists in the activity's package.
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
