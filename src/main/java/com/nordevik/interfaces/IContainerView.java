/*
 * Screen shown inside a container activity, which forwards its resume, back, key,
 * permission-result, activity-result and destroy events to these methods.
 */
package com.nordevik.interfaces;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * ContainerActivity 中显示的界面，activity 的事件转给它处理
 */
public interface IContainerView {
    public int getIdentifier(String name, String type);

    public void onResume();

    public boolean onBackPressed();

    public boolean onKeyDown(int keyCode, KeyEvent event);

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    public void onResult(int requestCode, int resultCode, Intent data);

    public void onDestroy();
}
