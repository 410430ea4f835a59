/*
 * Tabs are registered through addTab once setup has stored the context, fragment manager and
 * container id, and each change of selection arrives in onTabChanged. That method finds the
 * TabInfo by tag, detaches the previous tab's fragment, and either creates the new fragment on its
 * first selection (adding it under its tag) or reattaches the existing one, all in one committed
 * transaction. mLastTab is the shared state that makes reselecting the current tab do nothing.
 */
package com.nordevik.views.zdy;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * 每个tab的内容是一个fragment的TabHost：选中的tab的fragment显示在 containerId 的布局中，其他的移除
 */
public class HYGameFragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	private Context mContext;
	private FragmentManager mFragmentManager;
	private int mContainerId;
	private TabInfo mLastTab;

	static final class TabInfo {
		final String tag;
		final Class<?> clss;
		final Bundle args;
		Fragment fragment;

		TabInfo(String tag, Class<?> clss, Bundle args) {
			this.tag = tag;
			this.clss = clss;
			this.args = args;
		}
	}

	/**
	 * TabHost 要求每个tab有内容，这里给一个空view，真正的内容是fragment
	 */
	static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		DummyTabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	public HYGameFragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run before addTab, because addTab reads mContext for the dummy factory and onTabChanged
	 * needs the manager and the container id.
	 */
	public void setup(Context context, FragmentManager manager, int containerId) {
		super.setup();
		mContext = context;
		mFragmentManager = manager;
		mContainerId = containerId;
		setOnTabChangedListener(this);
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(new DummyTabFactory(mContext));
		mTabs.add(new TabInfo(tabSpec.getTag(), clss, args));
		// The TabInfo is recorded before the base addTab because adding the first tab makes
		// TabHost select it and fire onTabChanged, which must already find it.
		addTab(tabSpec);
	}

	@Override
	public void onTabChanged(String tabId) {
		TabInfo newTab = null;
		// The loop does not stop at a match, so with duplicate tags the last entry wins; an
		// unknown tag leaves newTab null, and then the old fragment is only detached.
		for (TabInfo tab : mTabs) {
			if (tab.tag.equals(tabId)) {
				newTab = tab;
			}
		}
		if (mLastTab != newTab) {
			FragmentTransaction ft = mFragmentManager.beginTransaction();
			if (mLastTab != null && mLastTab.fragment != null) {
				ft.detach(mLastTab.fragment);
			}
			if (newTab != null) {
				if (newTab.fragment == null) {
					// Created on first selection with the tab's args as its arguments; later
					// selections reattach this same instance instead of creating a new one.
					newTab.fragment = Fragment.instantiate(mContext, newTab.clss.getName(), newTab.args);
					ft.add(mContainerId, newTab.fragment, newTab.tag);
				} else {
					ft.attach(newTab.fragment);
				}
			}
			mLastTab = newTab;
			ft.commit();
		}
	}
}
