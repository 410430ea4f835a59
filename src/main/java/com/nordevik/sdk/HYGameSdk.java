/*
 * Static facade that forwards lifecycle, account, payment, role and real-name calls to one shared
 * HYGameImp instance. That instance is created only inside init, after
 * HYGameConstants.initHttpsUrl reports success, so init must run and succeed first. Until then
 * every forwarding method does nothing and getSDKVersion reports "0". The HYGameCallBack given to
 * init is handed on to impInit, and init failures are reported to it directly from here.
 */
package com.nordevik.sdk;

import android.app.Activity;
import android.content.Context;

import com.nordevik.interfaces.HYGameCallBack;
import com.nordevik.interfaces.HYGameCommonResult;
import com.nordevik.interfaces.HYGameSmrzResult;
import com.nordevik.utils.HYGameConstants;
import com.nordevik.utils.HYGameImp;

public class HYGameSdk {
    /**
     * Stays null until the first successful init; each forwarder checks it, so calls made before
     * then are dropped without error.
     */
    public static HYGameImp imp;
    private static Activity activity;

    public static void onPause(Activity ac) {
        if (null != imp) {
            imp.onPause(ac);
        }
    }

    public static void onResume(Activity ac) {
        if (null != imp) {
            imp.onResume(ac);
        }
    }

    /**
     * Forwards to destroy; imp itself is kept, so a later init reuses it.
     */
    public static void onDestory(Activity ac) {
        if (null != imp) {
            imp.destroy(ac);
        }

    }

    public static String getSDKVersion() {
        if (null != imp) {
            return imp.getSDKVersion();
        } else {
            // Returned when there is no implementation yet, so callers can tell init has not
            // succeeded.
            return "0";
        }
    }

    /**
     * Because imp is only assigned inside the initHttpsUrl success callback, any forwarder that
     * runs before that callback fires is ignored.
     */
    public static void init(final Activity ac, final HYGameCallBack cb) {
        activity = ac;
        HYGameConstants.initHttpsUrl(ac, new HYGameCommonResult() {
            @Override
            public void onSuccess(String msg) {
                // On a repeat init the existing instance is reused, so impInit runs again on the
                // same object with the new activity and callback.
                if (null == imp) {
                    imp = new HYGameImp();
                }
                imp.impInit(ac, cb);
            }

            // On failure imp stays unset and cb hears onInitFailed.
            @Override
            public void onFailed(String data) {
                // The code and message are fixed, so only data tells one failure from another.
                cb.onInitFailed("-1", "init fail", data);
            }
        });

    }

    public static void login() {
        if (null != imp) {
            imp.impLogin();
        }
    }

    public static void logout(String userId) {
        if (null != imp) {
            imp.impLogout(userId);
        }
    }

    public static void showUserCenter(String accessToken) {
        if (null != imp) {
            imp.impShowUserCenter(accessToken);
        }
    }

    public static void hideUserCenter() {
        if (null != imp) {
            imp.impHideUserCenter();
        }
    }

    public static void nordevikPay(String orderId, String productName,
                                 String productId, String price, String nordevikUserId,
                                 String nordevikAccessToken, String extendInfo, String serverId,
                                 String roleId, String roleLevel) {
        // All ten values pass through unchanged and in the same order, with no checks here; before
        // init succeeds the order is dropped and no callback fires.
        if (null != imp) {
            imp.impPay(orderId, productName, productId, price, nordevikUserId, nordevikAccessToken, extendInfo,
                    serverId,roleId,roleLevel);
        }
    }

    public static void createRole(String userId, String roleId, String roleLevel, String serverId) {
        if (null != imp) {
            imp.createRole(userId, roleId, roleLevel, serverId);
        }
    }

    public static void roleLogin(String userId, String roleId, String roleLevel, String serverId) {
        if (null != imp) {
            imp.roleLogin(userId, roleId, roleLevel, serverId);
        }
    }

    public static void roleLevelUp(String userId, String roleId, String roleName, String roleLevel,
                                   String serverId, String serverName) {
        if (null != imp) {
            imp.roleLevelUp(userId, roleId, roleName, roleLevel, serverId, serverName);
        }
    }

    /**
     * Unlike the other forwarders, this one takes its own Context and a separate HYGameSmrzResult
     * rather than relying on the init activity or callback.
     */
    public static void showShiMingRenZhengView(Context context, int orientation, String accessToken, HYGameSmrzResult smrzResult) {
        if (null != imp) {
            imp.showShiMingRenZhengView(context, orientation, accessToken, smrzResult);
        }
    }
}
