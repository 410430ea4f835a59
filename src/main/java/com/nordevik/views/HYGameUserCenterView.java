/*
 * Hosts the in-game user center as a web page inside a ContainerActivity. The constructor sets the
 * layout, wires the back and close buttons, configures the WebView and loads the server's
 * center/index page with the access token from the launch bundle. Page scripts call back through
 * the object exposed as android to set the title, log out, switch accounts or dial a support
 * number. The WebViewClient records each page URL in currentPageUrl. isServerPage compares that
 * URL with the server URL, so logout, switch and call act only while a page on the same scheme,
 * host and port is shown. A call that lacks CALL_PHONE permission is completed in
 * onRequestPermissionsResult, which reuses the number kept in PhoneNumber.
 */
package com.nordevik.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.interfaces.IContainerView;
import com.nordevik.tools.UserDBManager;
import com.nordevik.utils.HYGameConstants;
import com.nordevik.utils.HYGameImp;
import com.nordevik.utils.HYGameUserInfo;
import com.nordevik.views.activitys.ContainerActivity;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IContainerView so the hosting ContainerActivity can forward results, key events,
 * lifecycle calls and permission results to it; the result, resume and destroy callbacks are empty
 * here.
 */
public class HYGameUserCenterView implements IContainerView {

    private ContainerActivity activity;
    /**
     * Single-entry array passed to requestPermissions; onRequestPermissionsResult places the call
     * only when every returned result is granted.
     */
    private String[] permissions = {Manifest.permission.CALL_PHONE};
    /**
     * Set from the page's JSON in startCallPhone and read when the call is placed, either straight
     * from the dialog or after permission is granted, so it always holds the most recently
     * requested number.
     */
    private String PhoneNumber;
    private String accesstoken;

    private WebView nordevik_user_center_webView;
    private TextView nordevik_user_center_title;
    private Button nordevik_user_center_bt_back;
    private Button nordevik_user_center_bt_close;

    /**
     * Filled only by startLoginOut, which sorts the stored users and keeps the first in
     * firstUserInfo.
     */
    private List<HYGameUserInfo> userList;
    private HYGameUserInfo firstUserInfo;

    /**
     * Volatile because the WebViewClient writes it on the UI thread while isServerPage reads it
     * from bridge calls, which arrive on another thread.
     */
    private volatile String currentPageUrl;

    public HYGameUserCenterView(final ContainerActivity activity, Bundle paramsBundle) {
        this.activity = activity;
        // The layout must be set before the findViewById calls below, since every view is looked
        // up by resource name through getIdentifier at runtime.
        activity.setContentView(getIdentifier("nordevik_user_center_view", "layout"));

        // The token is appended to the start URL as is; if the bundle lacks the key, getString
        // yields null and the URL ends with the text null.
        accesstoken = paramsBundle.getString("HYGame_AccessToken");


        Log.d("kxd", "SJHYUserCenterWebView");

        nordevik_user_center_title = (TextView) activity.findViewById(getIdentifier("nordevik_user_center_title", "id"));
        nordevik_user_center_bt_close = (Button) activity.findViewById(getIdentifier("nordevik_user_center_bt_close", "id"));
        nordevik_user_center_bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        nordevik_user_center_bt_back = (Button) activity.findViewById(getIdentifier("nordevik_user_center_bt_back", "id"));
        // The listener reads the WebView field only when clicked, so it works even though the
        // field is assigned after the listener is set; with no history the click does nothing.
        nordevik_user_center_bt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nordevik_user_center_webView.canGoBack()) {
                    nordevik_user_center_webView.goBack();
                }
            }
        });


        nordevik_user_center_webView = (WebView) activity.findViewById(getIdentifier("nordevik_user_center_webview", "id"));
        nordevik_user_center_webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                // Recorded at start as well as finish, so isServerPage follows a navigation as
                // soon as it begins rather than only after the page loads.
                currentPageUrl = url;
                super.onPageStarted(webView, url, favicon);
            }

            public void onPageFinished(WebView webView, String url) {
                currentPageUrl = url;
                super.onPageFinished(webView, url);
                Log.i("kxd", "setWebViewClient onPageFinished");
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("kxd", "setWebViewClient shouldOverrideUrlLoading == url : " + url);
                if (url.startsWith("mqqwpa:") || url.startsWith("mqq:") || url.startsWith("mqqapi:")) {
                    if (HYGameUserCenterView.this.checkAppInstalled(activity, "mqq://")) {
                        Log.d("kxd", "QQ installed");
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        activity.startActivity(intent);
                        return true;
                    }

                    Log.d("kxd", "QQ not installed");
                    Toast.makeText(activity, "请先安装QQ客户端!", Toast.LENGTH_SHORT).show();
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        //支持window.alert等标签
        nordevik_user_center_webView.setWebChromeClient(new WebChromeClient() {


            // Only logs, then defers to the default handling, so confirm dialogs behave as they
            // would without this override.
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                Log.i("kxd", "setWebChromeClient onJsConfirm");
                return super.onJsConfirm(view, url, message, result);

            }

            //全屏
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                Log.i("kxd", "setWebChromeClient onShowCustomView");
            }

            @Override
            public void onHideCustomView() {
                Log.i("kxd", "setWebChromeClient onHideCustomView");
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.i("kxd", "setWebChromeClient onJsAlert");
                return super.onJsAlert(null, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });
        WebSettings webSetting = nordevik_user_center_webView.getSettings();
        // JavaScript must be on for the page to reach the bridge object registered below.
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(false);
        webSetting.setAppCacheEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setGeolocationEnabled(true);
        // The largest long is passed as the cache size, so this setting places no cap on it; the
        // cache, database and geolocation paths are private directories created by getDir.
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        webSetting.setAppCachePath(activity.getDir("appcache", Context.MODE_PRIVATE).getPath());
        webSetting.setDatabasePath(activity.getDir("databases", Context.MODE_PRIVATE).getPath());
        webSetting.setGeolocationDatabasePath(activity.getDir("geolocation", Context.MODE_PRIVATE).getPath());
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Registers this object under the name android; on API 17 and later only the methods
        // marked JavascriptInterface (startTitle, startLoginOut, startSwitchUser, startCallPhone)
        // are reachable from the page.
        nordevik_user_center_webView.addJavascriptInterface(this, "android");

        // With SERVER_URL_USE equal to S and token T, the URL is S followed by
        // center/index?access_token=T, so S is expected to end with a path separator.
        String url = HYGameConstants.SERVER_URL_USE + "center/index?access_token=" + accesstoken;

        // Set before loadUrl so a bridge call made before onPageStarted fires already sees the
        // start page as current.
        currentPageUrl = url;
        nordevik_user_center_webView.loadUrl(url);
    }

    /**
     * Reads the volatile field once into a local so the null check and the parse see the same
     * value. Scheme and host match case-insensitively and the port exactly, while path and query
     * are ignored. Uri.getPort returns -1 when no port is written, so an explicit default port
     * such as 443 does not match an implicit one.
     */
    private boolean isServerPage() {
        String pageUrl = currentPageUrl;
        if (pageUrl == null) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        Uri server = Uri.parse(HYGameConstants.SERVER_URL_USE);
        return server.getScheme() != null && server.getScheme().equalsIgnoreCase(page.getScheme())
                && server.getHost() != null && server.getHost().equalsIgnoreCase(page.getHost())
                && server.getPort() == page.getPort();
    }

    /**
     * Asks the package manager for an activity that handles a VIEW intent on the given URI; a
     * non-null component means some installed app is registered for that scheme.
     */
    private boolean checkAppInstalled(Context context, String appurl) {
        Uri uri = Uri.parse(appurl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

    @JavascriptInterface
    public void startTitle(final String json) {
        // The title is set on the UI thread because bridge calls arrive on another thread;
        // malformed JSON or a missing title key throws JSONException, which is only printed,
        // leaving the title unchanged.
        Log.d("kxd", "title = " + json);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    nordevik_user_center_title.setText(jsonObject.getString("title"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 注销
     */
    @JavascriptInterface
    public void startLoginOut(String json) {
        Log.d("kxd", "startLoginOut = " + json);
        // Returns without any effect when the current page is not on the server's scheme, host and
        // port.
        if (!isServerPage()) {
            return;
        }
        // The game callback hears of the logout first, then the user center is hidden, then the
        // stored user is updated, and the activity closes last.
        HYGameImp.instance().getHYGameCb().onLogoutSuccess();

        HYGameImp.instance().impHideUserCenter();
        // Sorts stored users by HYGameUserInfo's natural order and takes the first; it is
        // rewritten with 0 as the second argument and its tourist, bind, phone and isSMRZSuccess
        // flags unchanged, through the tourist or the normal update depending on isTourist. A null
        // or empty list skips this, but the activity still closes.
        userList = UserDBManager.getInstance().getAllUserInfo();
        if (userList != null && !userList.isEmpty()) {
            Collections.sort(userList);
            firstUserInfo = userList.get(0);
            if (firstUserInfo.isTourist()) {
                UserDBManager.getInstance().updateTouristUserInfo(firstUserInfo.getUsername(), "0", firstUserInfo.isTourist() ? "1" : "0", firstUserInfo.isBind() ? "1" : "0", firstUserInfo.isPhone() ? "1" : "0", firstUserInfo.isSMRZSuccess() ? "1" : "0");
            } else {
                UserDBManager.getInstance().updateNormalUserInfo(firstUserInfo.getUsername(), "0", firstUserInfo.isTourist() ? "1" : "0", firstUserInfo.isBind() ? "1" : "0", firstUserInfo.isPhone() ? "1" : "0", firstUserInfo.isSMRZSuccess() ? "1" : "0");
            }
        }
        activity.finish();
    }

    /**
     * 切换账号注销
     */
    @JavascriptInterface
    public void startSwitchUser(String json) {
        Log.d("kxd", "startSwitchUser = " + json);
        if (!isServerPage()) {
            return;
        }
        // Same gate, callback and hiding as logout, but stored users are left untouched; the
        // switch request is recorded in HYGameImp before the activity finishes.
        HYGameImp.instance().getHYGameCb().onLogoutSuccess();
        HYGameImp.instance().impHideUserCenter();
        HYGameImp.instance().setSwitchUserClick(true);
        activity.finish();
    }

    /**
     * 拨打电话
     */
    @JavascriptInterface
    public void startCallPhone(final String json) {
        Log.d("kxd", "startCallPhone = " + json);
        if (!isServerPage()) {
            return;
        }
        // The dialog is built and shown on the UI thread because bridge calls arrive off it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // optString returns an empty string when phone is absent, so a missing key
                    // still opens the dialog instead of throwing.
                    PhoneNumber = jsonObject.optString("phone");
                    final AlertDialog alertDialog = new AlertDialog.Builder(activity).setMessage("即将拨打客服电话:" + jsonObject.optString("phone")).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Without CALL_PHONE the call is deferred to
                            // onRequestPermissionsResult, which reads PhoneNumber again; a second
                            // request made in the meantime replaces that number.
                            if (ContextCompat.checkSelfPermission(activity,
                                    permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                                // 请求权限 第一个参数是当前的activity,第二个参数是权限的数组，第三个参数是请求码
                                ActivityCompat.requestPermissions(activity, permissions, 0x27);
                                Log.d("kxd", "nordevik 1");
                            } else {
                                Log.d("kxd", "nordevik 2");
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_CALL);
                                intent.setData(Uri.parse("tel:" + PhoneNumber));
                                activity.startActivity(intent);
                            }
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
                    // 设置Dialog不可获得焦点，来隐藏虚拟按键
                    alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    alertDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    // Reapplies the full-screen flags whenever the system bars change visibility,
                    // using sticky immersive mode on API 19 and later and low-profile mode before
                    // it.
                    alertDialog.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                            } else {
                                flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
                            }
                            alertDialog.getWindow().getDecorView().setSystemUiVisibility(flags);
                        }
                    });
                    // Shown only after the window flags are set, so the dialog opens already
                    // without the navigation bar.
                    alertDialog.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @SuppressLint("NewApi")
    protected void hideBottomUIMenu() {
        // At or below API 11 neither branch matches and the system UI is left as it is. IMMERSIVE,
        // unlike the sticky flag, keeps the bars shown after a swipe until the flags are set
        // again.
        int uiOptions = 0;
        // Between API 12 and 18 only the navigation bar is hidden. From API 19 the immersive flags
        // are used, along with a translucent navigation bar.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
            activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }


    @Override
    public int getIdentifier(String resString, String typeString) {
        // Resolves a resource by name in the activity's own package; returns 0 when no resource of
        // that name and type exists.
        return activity.getResources().getIdentifier(resString, typeString, activity.getPackageName());
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity and reports false, while every other key reports true; what the
        // value means is decided by the calling ContainerActivity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            activity.finish();
            return false;
        }
        return true;
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("kxd", "nordevik requestCode = " + requestCode);
        // 0x27 must match the request code used in startCallPhone. An empty grantResults (the
        // request was interrupted) counts as denied.
        if (requestCode == 0x27) {
            boolean isAllGranted = grantResults.length > 0;
            for (int grant : grantResults) {
                Log.d("kxd", "nordevik grant = " + grant);
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                    break;
                }
            }
            // Dials the number saved by the latest startCallPhone dialog.
            if (isAllGranted) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + PhoneNumber));
                activity.startActivity(intent);
            } else {
                // On denial, a warning string looked up by name is shown as a long toast and no
                // call is made.
                Toast.makeText(activity, activity.getResources().getString(getIdentifier("nordevik_warning_permission_call_phone", "string")), Toast.LENGTH_LONG).show();
            }
        }
    }
}
