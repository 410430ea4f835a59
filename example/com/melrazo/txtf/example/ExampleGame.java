package com.melrazo.txtf.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.gartavia.callback.OnChannelLoginCallback;
import com.gartavia.callback.OnInitCallBack;
import com.gartavia.container.JuHeSdkContainer_NordeVik;
import com.gartavia.utils.ChannelUserInfo;
import com.nordevik.interfaces.HYGameCallBack;
import com.nordevik.sdk.HYGameSdk;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The start: does the host's part and no more, under Robolectric against the game-server stand-in
 * on 127.0.0.1. A game activity calls HYGameSdk.init and login, then the aggregator's part calls
 * JuHeSdkContainer_NordeVik.doChannelInit and doChannelLogin; it prints what the SDK answers and
 * which SDK screen opens, then ends. Run it with `mvn -B -q test -Dtest=ExampleGame` (not a test).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    /**
     * A copy-on-write list lets settle stream the lines while a callback adds one, with no
     * locking.
     */
    private static final List<String> SAID = new CopyOnWriteArrayList<>();

    /** The game's activity: initialises the SDK with a callback that prints each call. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Called from onCreate, so setup() below triggers init. Every result prints with a
            // "game:" prefix that settle waits for.
            HYGameSdk.init(this, new HYGameCallBack() {
                public void onInitSuccess(JSONObject info) { say("game: onInitSuccess " + info); }
                public void onInitFailed(String code, String msg, String ext) { say("game: onInitFailed " + msg); }
                public void onLoginSuccess(JSONObject info) { say("game: onLoginSuccess " + info); }
                public void onLoginFailed(String code, String msg, String ext) { say("game: onLoginFailed " + msg); }
                public void onLogoutSuccess() { say("game: onLogoutSuccess"); }
                public void onPaySuccess(JSONObject info) { say("game: onPaySuccess " + info); }
                public void onPayFailed(String code, String msg, String ext) { say("game: onPayFailed " + msg); }
            });
        }
    }

    @Test
    public void run() throws Exception {
        // Called before the activity is built, so the local game server is up when init sends its
        // first request.
        GameServer.shared();
        // setup() runs onCreate through onResume, so HYGameSdk.init has been called once this
        // returns.
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // onInitSuccess and onInitFailed both print lines starting with this prefix, so either
        // outcome ends the wait.
        settle("game: onInit");
        say("SDK version: " + HYGameSdk.getSDKVersion());
        // showScreen reads the next activity started after this call.
        HYGameSdk.login();
        showScreen(game);

        JuHeSdkContainer_NordeVik container = new JuHeSdkContainer_NordeVik();
        container.doChannelInit(game, new OnInitCallBack() {
            public void onInitSuccess(Object info) { say("aggregator: onInitSuccess " + info); }
            public void onInitFailed(String code, String msg, String ext) { say("aggregator: onInitFailed " + msg); }
        });
        // Both aggregator init outcomes start with this prefix.
        settle("aggregator: onInit");
        container.doChannelLogin(new OnChannelLoginCallback() {
            public void onLoginSuccess(ChannelUserInfo user) { say("aggregator: onLoginSuccess " + user.getChannel_userid()); }
            public void onLoginFailed(String code, String msg, String ext) { say("aggregator: onLoginFailed " + msg); }
            public void onLogoutSuccess(String msg) { say("aggregator: onLogoutSuccess " + msg); }
        });
        showScreen(game);
    }

    private static void showScreen(Activity game) {
        // getNextStartedActivity hands back each started intent once. With none, it is null and
        // the run stops here.
        Intent intent = shadowOf(game).getNextStartedActivity();
        // FUNCTION_CODE reads as 0 when the intent carries no such extra.
        say("SDK screen open: " + intent.getComponent().getShortClassName()
                + " FUNCTION_CODE " + intent.getIntExtra("FUNCTION_CODE", 0));
    }

    /** Lets the SDK's server replies arrive on the main thread until a line starting so is printed (10 s at most). */
    private static void settle(String prefix) throws InterruptedException {
        // 500 rounds of 20 ms make the 10 s cap. The loop leaves early once a matching line
        // exists, and simply returns on timeout.
        for (int i = 0; i < 500 && SAID.stream().noneMatch(line -> line.startsWith(prefix)); i++) {
            // Runs what has been posted to the main looper, which is where the SDK's replies are
            // delivered under Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void say(String line) {
        SAID.add(line);
        System.out.println(line);
    }
}
