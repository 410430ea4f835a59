/*
 * Checks that HYGameUrlCheckModel.checkUrlEnable, given a list whose first URL has no listener and
 * whose second is the shared GameServer's, reports the second URL through onSuccess and never
 * calls onFailed.
 */
package com.nordevik.tools;

import static com.nordevik.sdk.TestGame.waitFor;
import static org.junit.Assert.*;

import android.app.Activity;

import com.nordevik.interfaces.HYGameCommonResult;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HYGameUrlCheckModelTest {

    @Test
    public void aDownFirstUrlGivesWayToTheNextReachableOne() throws Exception {
        GameServer.shared();
        int closedPort;
        // Binding port 0 and closing the socket yields a port that nothing listens on.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // got[0] takes onSuccess, got[1] onFailed.
        String[] got = new String[2];
        HYGameUrlCheckModel.getInstance().checkUrlEnable(Robolectric.buildActivity(Activity.class).get(),
                Arrays.asList("http://127.0.0.1:" + closedPort + "/", "http://127.0.0.1:18080/"), new HYGameCommonResult() {
                    public void onSuccess(String url) { got[0] = url; }
                    public void onFailed(String url) { got[1] = url; }
                });
        assertTrue(waitFor(() -> got[0] != null));
        assertEquals("http://127.0.0.1:18080/", got[0]);
        assertNull(got[1]);
    }
}
