// Stand-in for the device's advertising-id (OAID) service, as the MSA SDK exposes it. The service
// lives in the phone's system and can't be had: this device answers, on a thread of its own as the
// service does, that it supports OAID and reports one id, made at random once and kept for the life
// of the process.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

import java.util.UUID;

public class MdidSdkHelper {
    private static final String OAID = UUID.randomUUID().toString();

    public static int InitSdk(Context context, boolean isDebug, IIdentifierListener listener) {
        new Thread(() -> listener.OnSupport(true, () -> OAID)).start();
        return 0;
    }
}
