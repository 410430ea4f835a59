/*
 * Builds the registration screen with an account-registration tab and a phone-registration tab,
 * each hosting a fragment. The constructor also publishes a HYGameCommonResult in the static
 * regResultHandle, so other code can report registration outcomes back to this screen. A failure
 * reported as "-1000" switches the tab host to the phone-registration tab, and every other outcome
 * is ignored. Key-down and back presses are all reported as handled.
 */
package com.nordevik.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.nordevik.interfaces.HYGameCommonResult;
import com.nordevik.interfaces.IContainerView;
import com.nordevik.views.activitys.ContainerActivity;
import com.nordevik.views.zdy.HYGameFragmentTabHost;

public class HYGameRegisterView implements IContainerView {
    private LayoutInflater layoutInflater;
    private HYGameFragmentTabHost mTabHost;
    private ContainerActivity activity;
    @SuppressWarnings("rawtypes")
    private Class fragmentArray[] = {FragmentNormalReg.class, FragmentPhoneReg.class};
    private String mTextviewArray[] = {"帐号注册", "手机注册"};
    private Button nordevik_register_bt_back;
    /**
     * Static and public: null until the first view is constructed, and replaced by each new
     * instance. It keeps referring to that instance's tab host afterwards.
     */
    public static HYGameCommonResult regResultHandle;

    public static HYGameCommonResult getRegResultHandle(){
        return regResultHandle;
    }
    @SuppressWarnings("rawtypes")
    public HYGameRegisterView(final ContainerActivity activity, Bundle bundle) {
        this.activity = activity;

        // Set before the lookups below, which all read views from this layout.
        activity.setContentView(getIdentifier("nordevik_register_view", "layout"));
        nordevik_register_bt_back = activity.findViewById(getIdentifier("nordevik_register_bt_back", "id"));
        nordevik_register_bt_back.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        layoutInflater = LayoutInflater.from(activity);
        mTabHost = activity.findViewById(getIdentifier("nordevik_register_tabhost", "id"));
        mTabHost.setup(activity, activity.getSupportFragmentManager(), getIdentifier("nordevik_register_realtabcontent", "id"));

        int count = fragmentArray.length;
        for (int i = 0; i < count; i++) {
            // The label doubles as the tab tag. onTabChanged below passes that same string to switch tabs.
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextviewArray[i]).setIndicator(getTabItemView(i));
            mTabHost.addTab(tabSpec, fragmentArray[i], null);
            // getChildAt(i) is the indicator view just added, given the selector background.
            mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(getIdentifier("nordevik_selector_tab_background", "drawable"));
        }

        // Created after the tabs exist, so index 1 is valid when onFailed switches to it.
        regResultHandle = new HYGameCommonResult() {
            @Override
            public void onSuccess(String param) {
            }

            @Override
            public void onFailed(String param) {
                // param must be non-null. Only the exact string "-1000" acts.
                if(param.equals("-1000")){
                    // Index 1 is the phone-registration tab. Its tag is passed to onTabChanged as
                    // well as selecting the index.
                    mTabHost.setCurrentTab(1);
                    mTabHost.onTabChanged(mTextviewArray[1]);
                }
            }
        };
    }

    private View getTabItemView(int index) {
        // Inflated with no parent; the tab host attaches it as the indicator.
        View view = layoutInflater.inflate(getIdentifier("nordevik_register_tab_item", "layout"), null);
        TextView textView = view.findViewById(getIdentifier("nordevik_register_tab_title_tv", "id"));
        textView.setText(mTextviewArray[index]);
        return view;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onResume() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key code is reported as handled.
        return true;
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean onBackPressed() {
        // Back presses are always reported as handled, so only the back button leaves this screen.
        return true;
    }


    @Override
    public int getIdentifier(String name, String type) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
