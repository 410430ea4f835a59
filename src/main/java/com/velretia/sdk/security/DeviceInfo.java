/*
 * Gathers device and app identifiers and properties for the SDK. IMEI, OAID and device id are read
 * from DeviceStore first and are worked out and saved there only when nothing is stored, so later
 * calls reuse the first value. The device id is a digest of the hardware code, model and Android
 * id, and the hardware code is itself built from Build fields. The Build-only getters need no
 * Context; the rest read system services or the package manager through the given Context.
 */
package com.velretia.sdk.security;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.velretia.sdk.HIOSDK;
import com.velretia.sdk.common.easypermissions.PermissionChecker;
import com.velretia.sdk.common.modle.DeviceStore;

import java.util.UUID;

public class DeviceInfo {

    public static String getModel() {
        // Returns an empty string instead of null, so the concatenation in getDeviceId never
        // inserts the text null.
        return Build.MODEL != null ? Build.MODEL : "";
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @SuppressLint("MissingPermission")
    public static String getImei(Context pContext) {
        String imei = "";
        // From Android Q onward the IMEI is always reported as empty, and neither the store nor
        // the telephony service is consulted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return imei;
        }

        imei = DeviceStore.getImei(pContext);

        if (imei.equals("") && imei == "") {
            TelephonyManager tm = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Without READ_PHONE_STATE the IMEI stays empty and nothing is saved.
            if (PermissionChecker.hasPermissions(pContext, Manifest.permission.READ_PHONE_STATE)) {
                // getDeviceId(int) exists only from M onward. Newer releases therefore try SIM
                // slot 0 and then slot 1, while older ones use the single-slot call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!TextUtils.isEmpty(tm.getDeviceId(0))) {
                        imei = tm.getDeviceId(0);
                    } else if (!TextUtils.isEmpty(tm.getDeviceId(1))) {
                        imei = tm.getDeviceId(1);
                    } else {
                        imei = "";
                    }
                } else {
                    if (tm.getDeviceId() != null) {
                        imei = tm.getDeviceId();
                    } else {
                        imei = "";
                    }
                }
            }
            // Only a non-empty IMEI is stored, so a failed lookup is tried again on the next call.
            if (imei != "" || !imei.equals("")) {
                DeviceStore.saveImei(pContext, imei);
            }
            Logger.logInfo("devInfoImei=" + imei);
        }

        return imei;

    }

    public static String getUniqueId(Context pContext) {

        return UniqueIdGenerator.generate(pContext);
    }

    private static String oaid;


    public static String getOaid(final Context ctx) {

        // The static field is overwritten on every call and holds only the value most recently
        // read or obtained.
        oaid = DeviceStore.getOaid(ctx);

        if (!TextUtils.isEmpty(oaid)) {
            return oaid;
        } else {

            // The listener is consulted only when nothing is stored. Without a listener, the empty
            // stored value is saved and returned unchanged.
            if (HIOSDK.getInstance().oaidListener != null && TextUtils.isEmpty(oaid)) {
                oaid = HIOSDK.getInstance().oaidListener.getOAID();
            }
            // The listener's result is passed to saveOaid even when it is null or empty.
            DeviceStore.saveOaid(ctx, oaid);
            return oaid;
        }
    }

    public static String getDeviceId(Context context) {
        String device_id = "";

        device_id = DeviceStore.getDeviceId(context);

        if (device_id.equals("") && device_id == "") {
            // The same string of hardware code, model and Android id is digested both for the
            // store and for the returned value.
            DeviceStore.saveDeviceId(context, ResponseFormatter.digest(
                    DeviceInfo.getHardwareCode() + DeviceInfo.getModel() +
                            DeviceInfo.getAndroidId(context)));

            device_id = ResponseFormatter.digest(
                    DeviceInfo.getHardwareCode() + DeviceInfo.getModel() +
                            DeviceInfo.getAndroidId(context));

            // 拼装 摘要

        }

        return device_id;
    }

    public static String getAppVersion(Context context) {
        // This default is kept when the package lookup fails. A package without a versionName
        // yields null.
        String appVer = "1.0.0.0";
        try {
            PackageInfo pkg = null;
            // 获取包的具体信息
            pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // 获取版本名
            appVer = pkg.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVer;
    }


    public static String getAndroidId(Context pContext) {
        return Settings.System.getString(pContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getScreenSize(Context context) {
        Point out = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        out.x = display.getWidth();
        out.y = display.getHeight();
        // Height comes first, so a 1080 by 1920 portrait display gives "1920*1080".
        return out.y + "*" + out.x;
    }


    public static String getHardwareCode() {
        // Builds "35" followed by 13 digits, each the length of one Build field modulo 10. For
        // example, a BOARD of "msm8998" contributes 7, so the string is always 15 characters long.
        String m_szDevIDShort = "35" +
                (Build.BOARD.length() % 10) +
                (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) +
                (Build.DEVICE.length() % 10) +
                (Build.DISPLAY.length() % 10) +
                (Build.HOST.length() % 10) +
                (Build.ID.length() % 10) +
                (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10) +
                (Build.TAGS.length() % 10) +
                (Build.TYPE.length() % 10) +
                (Build.USER.length() % 10);

        String serial = "";
        try {
            // SERIAL is read by reflection. If the read fails, the fixed text "serial" is hashed
            // instead, and the UUID then depends only on the Build fields.
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();
            // The two int hash codes are sign-extended to long and become the high and low halves
            // of the UUID.
            return new UUID(
                    m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception
                exception) {
            serial = "serial";
            return new UUID(
                    m_szDevIDShort.hashCode(), serial.hashCode()).toString();

        }
    }
}
