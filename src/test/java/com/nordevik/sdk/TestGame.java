package com.nordevik.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.nordevik.interfaces.HYGameCallBack;

import gameserver.GameServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The game's part in tests: a callback that records what it hears, and an SDK initialised against the stand-in. */
public class TestGame {
    /**
     * Callbacks can come from worker threads, hence a copy-on-write list.
     */
    public static final List<String> events = new CopyOnWriteArrayList<>();
    public static final HYGameCallBack cb = new HYGameCallBack() {
        public void onInitSuccess(JSONObject o) { events.add("init"); }
        public void onInitFailed(String c, String m, String d) { events.add("initFailed"); }
        // Login and pay record the JSON after one space, e.g. "login {...}"; LoginScreensTest
        // parses from index 6.
        public void onLoginSuccess(JSONObject o) { events.add("login " + o); }
        public void onLoginFailed(String c, String m, String d) { events.add("loginFailed"); }
        public void onPaySuccess(JSONObject o) { events.add("pay " + o); }
        public void onPayFailed(String c, String m, String d) { events.add("payFailed"); }
        public void onLogoutSuccess() { events.add("logout"); }
    };

    /** A fresh game activity with HYGameSdk.init done against the shared stand-in. */
    public static Activity initSdk() {
        // Starts the shared server before init reaches for it.
        GameServer.shared();
        // Cleared first so the "init" awaited below is this init's.
        events.clear();
        // A null instance makes init run anew.
        HYGameSdk.imp = null;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HYGameSdk.init(activity, cb);
        // The result is ignored; a failed init shows in events.
        waitFor(() -> events.contains("init"));
        return activity;
    }

    /** Runs the main looper until done holds, for at most 5 s. */
    public static boolean waitFor(BooleanSupplier done) {
        // A 5000 ms deadline; each round runs posted main-thread work, then sleeps 10 ms for
        // worker threads.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt returns false at once without checking again.
                return false;
            }
        }
        // A last check, so a condition met on the final round still counts.
        return done.getAsBoolean();
    }
}
