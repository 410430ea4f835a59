/*
 * Shows an agreement page inside ContainerActivity. The constructor sets the layout, makes the
 * close button finish the activity, and loads the URL from the bundle's SJXY_URL key into a
 * WebView with JavaScript enabled. Back presses and key events return true, and the remaining
 * lifecycle hooks do nothing.
 */
package com.nordevik.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.nordevik.interfaces.IContainerView;
import com.nordevik.views.activitys.ContainerActivity;

public class HYGameAgreementView implements IContainerView {

    private WebView nordevik_agreement_webView;
    private Button nordevik_agreement_bt_close;
    private ContainerActivity activity;

    public HYGameAgreementView(final ContainerActivity activity, Bundle bundle) {
        this.activity = activity;

        // Replaces the activity's whole content, so it must run before the findViewById calls
        // below.
        activity.setContentView(getIdentifier("nordevik_agreement_view", "layout"));
        nordevik_agreement_bt_close = (Button)activity.findViewById(getIdentifier("nordevik_argeement_close", "id"));
        nordevik_agreement_bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        nordevik_agreement_webView = (WebView)activity.findViewById(getIdentifier("nordevik_argeement_webview", "id"));

        nordevik_agreement_webView.getSettings().setJavaScriptEnabled(true);
        nordevik_agreement_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows off, pages opened by script load in this same WebView.
        nordevik_agreement_webView.getSettings().setSupportMultipleWindows(false);
        // A plain WebViewClient keeps link navigation inside the WebView instead of handing it to
        // a browser.
        nordevik_agreement_webView.setWebViewClient(new WebViewClient());
        nordevik_agreement_webView.setWebChromeClient(new WebChromeClient());

        // The bundle must carry SJXY_URL.
        String url = bundle.getString("SJXY_URL");
        nordevik_agreement_webView.loadUrl(url);
    }


    @Override
    public int getIdentifier(String str, String type) {
        return activity.getResources().getIdentifier(str, type, activity.getPackageName());
    }

    @Override
    public void onResume() {

    }

    /**
     * Returns true for every back press, as onKeyDown does for every key; the close button is the
     * only exit this class sets up.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onDestroy() {

    }
}
