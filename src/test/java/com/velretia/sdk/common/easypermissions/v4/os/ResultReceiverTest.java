/*
 * Round-trips a ResultReceiver through a Parcel. It checks that a result sent through the copy's
 * mReceiver reaches the original's onReceiveResult with its code and bundle intact.
 */
package com.velretia.sdk.common.easypermissions.v4.os;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultReceiverTest {
    private int code;
    private Bundle data;

    @Test
    public void parcelledReceiverSentBackReachesOnReceiveResult() throws Exception {
        Parcel empty = Parcel.obtain();
        // The receiver is built from a parcel holding only a null binder, rewound to position 0 so
        // it is read from the start.
        empty.writeStrongBinder(null);
        empty.setDataPosition(0);
        ResultReceiver receiver = new ResultReceiver(empty) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code = resultCode;
                data = resultData;
            }
        };
        Parcel parcel = Parcel.obtain();
        receiver.writeToParcel(parcel, 0);
        // The parcel must be rewound before createFromParcel, or reading starts past the written
        // data.
        parcel.setDataPosition(0);
        ResultReceiver back = ResultReceiver.CREATOR.createFromParcel(parcel);
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        // The assertions follow directly, so they expect onReceiveResult to have run by the time
        // send returns.
        back.mReceiver.send(7, bundle);
        assertEquals(7, code);
        assertEquals("v", data.getString("k"));
    }
}
