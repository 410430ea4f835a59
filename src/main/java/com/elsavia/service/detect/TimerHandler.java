/*
 * Repeats a callback on a looper. The caller sets started and sends message 1; each handled
 * message 1 then calls onTimeout and sends itself again after interval, until stop clears the flag
 * and the queue.
 */
package com.elsavia.service.detect;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 定时器：started 为 true 期间，每隔{@link #interval}处理一次消息1并回调{@link Callback#onTimeout()}，
 * 直到调用{@link #stop()}
 */
public class TimerHandler extends Handler {
    /** 定时器超时回调 */
    public interface Callback {
        void onTimeout();
    }

    /** 定时器是否已启动，由调用者在发送首个消息时设置 */
    public boolean started = false;
    /** 两次超时之间的间隔，单位毫秒 */
    public long interval = 30000;
    private final Callback callback;

    public TimerHandler(Looper looper, Callback callback) {
        super(looper);
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        // Other message codes, and a message that arrives after stop, do nothing.
        if (msg.what != 1 || !started) {
            return;
        }
        callback.onTimeout();
        // The callback may have stopped the timer.
        if (started) {
            sendEmptyMessageDelayed(1, interval);
        }
    }

    /** 停止定时器并移除待处理的消息 */
    public void stop() {
        started = false;
        removeMessages(1);
    }
}
