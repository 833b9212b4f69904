/*
 * A Handler that forwards each message to a callback it holds only weakly, so pending messages do
 * not keep the callback alive. Once the callback is collected, messages are dropped.
 */
package com.veldetro.myq.format;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler<T extends WeakHandler.MessageCallback> extends Handler {
    private final WeakReference<T> target;

    public WeakHandler(T t) {
        this.target = new WeakReference<T>(t);
    }

    @Override
    public void handleMessage(Message msg) {
        T callback = target.get();
        if (callback != null) {
            callback.onMessage(msg);
        }
    }

    public interface MessageCallback {
        void onMessage(Message msg);
    }
}
