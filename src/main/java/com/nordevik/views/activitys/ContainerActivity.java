/*
 * Hosts each SDK screen in one activity. onCreate reads FUNCTION_CODE from the intent extras and
 * builds the matching IContainerView, which sets up its own content. Each later callback (keys,
 * back, activity results, resume, destroy and permissions) is forwarded to that view. An unknown
 * or missing code finishes the activity at once and leaves containerView null, so every forwarding
 * method falls back to the default behaviour.
 */
package com.nordevik.views.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.nordevik.interfaces.IContainerView;
import com.nordevik.utils.HYGameConstants;
import com.nordevik.views.HYGameAgreementView;
import com.nordevik.views.HYGameAutoLoginView;
import com.nordevik.views.HYGameDefaultLoginView;
import com.nordevik.views.HYGameDeviceVerificationView;
import com.nordevik.views.HYGameFunctionView;
import com.nordevik.views.HYGamePhoneLoginView;
import com.nordevik.views.HYGameRegisterView;
import com.nordevik.views.HYGameSmrzView;
import com.nordevik.views.HYGameUserCenterView;

/**
 * SDK 所有界面的容器，FUNCTION_CODE 决定显示哪个界面，activity 的事件转给该界面
 */
public class ContainerActivity extends FragmentActivity {
	private IContainerView containerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// Missing extras are replaced with an empty bundle, so getInt returns 0 and the default
		// branch finishes the activity.
		if (bundle == null) {
			bundle = new Bundle();
		}
		switch (bundle.getInt("FUNCTION_CODE")) {
		case 1://登录
			containerView = new HYGameDefaultLoginView(this, bundle);
			break;
		case 2://注册
			containerView = new HYGameRegisterView(this, bundle);
			break;
		case 3://服务协议和隐私政策
			containerView = new HYGameAgreementView(this, bundle);
			break;
		case 4://手机登录
			containerView = new HYGamePhoneLoginView(this, bundle);
			break;
		case 5://忘记密码
			// Forgot-password reuses the agreement view, passing the fixed page address under
			// SJXY_URL.
			bundle.putString("SJXY_URL", HYGameConstants.FORGET_PASSWORD_URL);
			containerView = new HYGameAgreementView(this, bundle);
			break;
		case 6://用户中心
			containerView = new HYGameUserCenterView(this, bundle);
			break;
		case 7://自动登录
			containerView = new HYGameAutoLoginView(this, bundle);
			break;
		case 8://支付
			containerView = new HYGameFunctionView(this, bundle);
			break;
		case 9://实名认证
			containerView = new HYGameSmrzView(this, bundle);
			break;
		case 10://设备登录保护验证
			containerView = new HYGameDeviceVerificationView(this, bundle);
			break;
		default:
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (containerView != null) {
			// Once a view exists, its return value is final and the default key handling is
			// skipped.
			return containerView.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// The default back handling runs only when no view exists or the view returns false.
		if (containerView != null && containerView.onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 先交给发起请求的fragment
		super.onActivityResult(requestCode, resultCode, data);
		if (containerView != null) {
			containerView.onResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (containerView != null) {
			containerView.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		// The view is notified before the activity's own teardown runs.
		if (containerView != null) {
			containerView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (containerView != null) {
			containerView.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
