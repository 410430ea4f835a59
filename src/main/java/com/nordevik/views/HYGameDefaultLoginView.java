/*
 * Builds the login screen as a tab host whose tabs depend on the login type from HYGameImp. Type 1
 * gives only WeChat login, 2 only account login, 3 both, and any other value account login. The
 * constructor fills two parallel arrays of tab labels and fragment classes, sets up the tab host
 * and adds one tab per entry, each with an inflated indicator view. Key and back presses are
 * reported as handled.
 */
package com.nordevik.views;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.nordevik.interfaces.IContainerView;
import com.nordevik.utils.HYGameImp;
import com.nordevik.views.activitys.ContainerActivity;
import com.nordevik.views.zdy.HYGameFragmentTabHost;

public class HYGameDefaultLoginView implements IContainerView {

	private ContainerActivity activity;
	private LayoutInflater layoutInflater;
	/**
	 * Parallel to fragmentArray: entry i is both the label and the tag of tab i.
	 */
	private String mTextviewArray[];
	private Class fragmentArray[];
	private HYGameFragmentTabHost mTabHost;
	private TextView nordevik_defaultlogin_tv_version;
	
	public HYGameDefaultLoginView(ContainerActivity activity, Bundle bundle) {
		this.activity = activity;
		this.activity.setContentView(this.getIdentifier("nordevik_default_login_view", "layout"));
		this.nordevik_defaultlogin_tv_version = (TextView) this.activity.findViewById(this.getIdentifier("nordevik_defaultlogin_tv_version", "id"));
		this.nordevik_defaultlogin_tv_version.setText("V3.9.9");
		/**
		 * 根据登录方式来确定tab的标题个数和tab的内容fragment
		 */
		switch(HYGameImp.instance().getLoginType()) {
		case 1:
			/**
			 * 只能用微信登录
			 */
			mTextviewArray = new String[]{"微信登录"};
			fragmentArray = new Class[]{FragmentWeiXinLogin.class};
			break;
		case 2:
			/**
			 * 只能帐号登录
			 */
			mTextviewArray = new String[]{"帐号登录"};
			fragmentArray = new Class[]{FragmentNormalLogin.class};
			break;
		case 3:
			/**
			 * 两种方式都可用
			 */
			mTextviewArray = new String[]{"微信登录", "帐号登录"};
			fragmentArray = new Class[]{FragmentWeiXinLogin.class, FragmentNormalLogin.class};
			break;
			default:
				/**
				 * 默认帐号登录
				 */
				mTextviewArray = new String[]{"帐号登录"};
				fragmentArray = new Class[]{FragmentNormalLogin.class};
				break;
		}
		
		layoutInflater = LayoutInflater.from(this.activity);
		 // Setup hands the tab host the activity's support fragment manager and the content
		 // container id, ahead of the tabs added below.
		 mTabHost = (HYGameFragmentTabHost)this.activity.findViewById(this.getIdentifier("nordevik_default_login_tabhost", "id"));
         mTabHost.setup(this.activity, this.activity.getSupportFragmentManager(),this.getIdentifier("nordevik_default_login_realtabcontent", "id"));

         // The loop indexes both arrays, so every case above keeps them the same length. Example:
         // type 3 gives two tabs, with WeChat at index 0.
         int count = fragmentArray.length;     
         
         for(int i = 0; i < count; i++){  
             // 为每一个Tab按钮设置文字和内容
             TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextviewArray[i]).setIndicator(getTabItemView(i));
             // 将Tab按钮添加进Tab选项卡中
             mTabHost.addTab(tabSpec, fragmentArray[i], null);
             // 设置Tab按钮的背景
             mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(this.getIdentifier("nordevik_selector_tab_background", "drawable"));
         }
	}
	
	/**
	 * 给Tab按钮设置文字
	 */
     private View getTabItemView(int index){
         // Inflated without a parent, so the layout attributes on the item's root are not applied.
         View view = layoutInflater.inflate(this.getIdentifier("nordevik_default_login_tab_item", "layout"), null);
         TextView textView = (TextView) view.findViewById(this.getIdentifier("nordevik_default_login_tab_title_tv", "id"));
         textView.setText(mTextviewArray[index]);
         return view;
     }

	
	
	/**
	 * Every key press is reported as handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {
		Log.d("kxd","HYGameDefaultLoginView onResult");
	}

	/**
	 * Back is always claimed.
	 */
	@Override
	public boolean onBackPressed() {
		
		return true;
	}

	@Override
	public void onDestroy() {
		
		
	}

	@Override
	public int getIdentifier(String name, String type) {
		// Resolves the id by name in the app's package; returns 0 if the name is missing.
		return activity.getResources().getIdentifier(name, type, activity.getPackageName());
	}
	
	@Override
	public void onResume() {
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode , String[] permissions, int[] grantResults) {
		
	}

}
