package com.torbera.miuithemeeditor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler on the main looper that can be paused while its screen is not showing. Messages that
 * arrive while paused are kept, in order, and handed to processMessage on resume, so a worker
 * thread never touches a screen that is paused.
 */
public abstract class PausingHandler extends Handler {
    private final List<Message> keptMessages = new ArrayList<>();
    private boolean paused = false;

    public PausingHandler() {
        super(Looper.getMainLooper());
    }

    /**
     * Called on the main thread (onPause). Messages from now on are kept until resume.
     */
    public void pause() {
        paused = true;
    }

    /**
     * Called on the main thread (onResume). The kept messages are processed at once, oldest
     * first, before any message still waiting in the queue.
     */
    public void resume() {
        paused = false;
        // processMessage may pause again; the rest then stays kept.
        while (!paused && !keptMessages.isEmpty()) {
            processMessage(keptMessages.remove(0));
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (paused) {
            // msg is recycled after handleMessage returns, so a copy is kept.
            keptMessages.add(Message.obtain(msg));
        } else {
            processMessage(msg);
        }
    }

    /**
     * Gets each message while the handler is not paused, on the main thread.
     */
    protected abstract void processMessage(Message msg);
}
