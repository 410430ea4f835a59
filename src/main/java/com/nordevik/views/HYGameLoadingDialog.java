/*
 * Shows a progress dialog whose style, layout and text view are all looked up by resource name in
 * the calling app's package at runtime. Both constructors and onCreate apply full-screen flags
 * that hide the system navigation bar. When a Callback is supplied, the dialog is made
 * non-cancelable, and the back key notifies the callback before falling through to Dialog's
 * default handling.
 */
package com.nordevik.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class HYGameLoadingDialog extends Dialog {
    private String message = "";
    private Callback callback;
    private Context context;

    public HYGameLoadingDialog(Context context, String message) {
        // The theme is resolved by name, so a style called HYGame_Dialog must exist in the host
        // package.
        super(context, context.getResources().getIdentifier("HYGame_Dialog", "style", context.getPackageName()));

        this.message = message;
        this.context = context;

        // Applied here so the window flags are set as soon as the dialog exists, before onCreate
        // runs.
        hideBottomUIMenu();
    }

    public HYGameLoadingDialog(Context context, String message, Callback callback) {
        super(context, context.getResources().getIdentifier("HYGame_Dialog", "style", context.getPackageName()));

        this.message = message;
        this.callback = callback;
        this.context = context;

        hideBottomUIMenu();
    }

    @SuppressLint("NewApi")
    protected void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        if(Build.VERSION.SDK_INT> Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION   // hide navBar
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
            // A translucent navigation bar draws over the layout when it reappears, so the content
            // does not resize.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideBottomUIMenu();

        // The layout must contain a view with id nordevik_progress_text, or findViewById returns
        // null and setText throws.
        setContentView(context.getResources().getIdentifier("nordevik_progressbar", "layout", context.getPackageName()));
        TextView text = findViewById(context.getResources().getIdentifier("nordevik_progress_text", "id", context.getPackageName()));
        text.setText(message);

        // Without a callback the dialog stays cancelable by back or touch, and nobody is notified.
        if (null != this.callback) {
            setCancelable(false);
        }
    }

    @Override
    public void onBackPressed() {
        // The callback fires first. While the dialog is non-cancelable, super.onBackPressed does
        // not cancel it.
        if (this.callback != null) {
            this.callback.onCancel();
        }
        super.onBackPressed();
    }

    public interface Callback {
        void onCancel();
    }
}
