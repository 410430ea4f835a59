/*
 * Runs the real-name verification screen, using an access token taken from the Bundle and a prompt
 * message from HYGameImp. On confirm, the name and ID number are checked locally and sent through
 * HYGameWebApi.nordevikIdentify. The JSON reply drives HYGameImp's verification callback: success
 * finishes the activity, while a rejected or unparsable reply reports -1002 or -1001 and leaves
 * the screen open for another try. The close button would report -1003, but it is hidden, and key
 * and back events are returned as not handled.
 */
package com.nordevik.views;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.interfaces.HYGameWebResult;
import com.nordevik.interfaces.IContainerView;
import com.nordevik.tools.HYGameWebApi;
import com.nordevik.utils.HYGameImp;
import com.nordevik.views.activitys.ContainerActivity;
import com.nordevik.views.zdy.HYGameEditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证
 */
public class HYGameSmrzView implements IContainerView {
    private ContainerActivity activity;
    private Button nordevik_smrz_bt_close;
    private Button nordevik_smrz_bt_confirm;
    private HYGameEditText nordevik_smrz_et_name, nordevik_smrz_et_numbers;
    private TextView nordevik_smrz_tv_msg;
    private String accesstoken;
    private int flag;

    public HYGameSmrzView(final ContainerActivity activity, Bundle bundle) {
        this.activity = activity;

        activity.setContentView(getIdentifier("nordevik_smrz_view", "layout"));

        // The bundle must be non-null. A missing token key yields null, and a missing flag yields
        // 0.
        accesstoken = bundle.getString("HYGame_AccessToken");
        flag = bundle.getInt("HYGame_Identify_Flag");

        nordevik_smrz_bt_close = activity.findViewById(getIdentifier("nordevik_smrz_bt_close", "id"));
        nordevik_smrz_bt_close.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports -1003 before finishing, so the caller learns the user gave up.
                HYGameImp.instance().getHYGameSmrzCb().onFailed(-1003);
                activity.finish();
            }
        });

        nordevik_smrz_tv_msg = activity.findViewById(getIdentifier("nordevik_smrz_tv_msg", "id"));
        nordevik_smrz_et_name = activity.findViewById(getIdentifier("nordevik_smrz_et_name", "id"));
        nordevik_smrz_et_numbers = activity.findViewById(getIdentifier("nordevik_smrz_et_numbers", "id"));

        nordevik_smrz_bt_confirm = activity.findViewById(getIdentifier("nordevik_smrz_bt_confirm", "id"));
        nordevik_smrz_bt_confirm.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAuth();
            }
        });

        // Hidden, so the close path and its -1003 report cannot be reached from this screen.
        nordevik_smrz_bt_close.setVisibility(View.GONE);
        nordevik_smrz_tv_msg.setText(HYGameImp.instance().getShiMingRenZhengMessage());
    }

    private void startAuth() {

        // Checks run in order on trimmed text. For example, a 17-character number passes the empty
        // check and fails the length check. Only the length is checked, not the characters.
        if (nordevik_smrz_et_name.getText().toString().trim().length() == 0) {
            Toast.makeText(activity, "请输入姓名！", Toast.LENGTH_SHORT).show();
        } else if (nordevik_smrz_et_numbers.getText().toString().trim().length() == 0) {
            Toast.makeText(activity, "请输入身份证号码！", Toast.LENGTH_SHORT).show();
        } else if (nordevik_smrz_et_numbers.getText().toString().trim().length() != 18) {
            Toast.makeText(activity, "身份证号码输入有误！", Toast.LENGTH_SHORT).show();
        } else {
            // The same trimmed values that passed validation are sent.
            HYGameWebApi.getInstance().nordevikIdentify(accesstoken, nordevik_smrz_et_name.getText().toString().trim(), nordevik_smrz_et_numbers.getText().toString().trim(), new HYGameWebResult() {
                @Override
                public void result(String info) {
                    try {
                        JSONObject jsObj = new JSONObject(info);
                        // A missing "ok" key or any value other than "1" counts as failure.
                        if(jsObj.has("ok") && jsObj.getString("ok").equals("1")){
                            HYGameImp.instance().getHYGameSmrzCb().onSuccess("success");
                            activity.finish();
                        }else{
                            if(jsObj.has("error")){
                                // The server's error text, when present, is shown before the
                                // failure is reported.
                                Toast.makeText(activity, jsObj.getString("error"), Toast.LENGTH_SHORT).show();
                            }
                            // The activity stays open after a rejection, so the user can correct
                            // the input and confirm again.
                            HYGameImp.instance().getHYGameSmrzCb().onFailed(-1002);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The raw reply is shown as-is when it is not valid JSON.
                        Toast.makeText(activity, info, Toast.LENGTH_SHORT).show();
                        HYGameImp.instance().getHYGameSmrzCb().onFailed(-1001);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Log.d("kxd", "KEYCODE_BACK");
        }
        // Returns false for every key, including back, so the event is not consumed here.
        return false;
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean onBackPressed() {
        // Not consumed, leaving back handling to the caller.
        return false;
    }

    @Override
    public int getIdentifier(String name, String type) {
        // Returns 0 when the name and type are not found in the activity's package.
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
