/*
 * Forwards each message delivered on its looper to one listener, so handling runs on that looper's
 * thread. With a null listener, each message is dropped.
 */
package com.ss.android.socialbase.downloader.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 将消息交给监听器处理的 Handler
 */
public class CallbackHandler extends Handler {

    private final MessageListener listener;

    public CallbackHandler(Looper looper, MessageListener listener) {
        super(looper);
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        if (listener != null) {
            listener.onMessage(msg);
        }
    }

    public interface MessageListener {
        void onMessage(Message msg);
    }
}
