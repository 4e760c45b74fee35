package com.pribelio.starmagic.o;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's event bus: listeners register for an int key, and a message published on a key reaches
 * the listeners of that key only. Delivery is on the main thread: at once when published there,
 * otherwise posted to it (the downloads publish from their own threads).
 */
public class MessageBus {
    private static final MessageBus instance = new MessageBus();
    private final HashMap<Integer, List<MessageListener>> listeners = new HashMap<Integer, List<MessageListener>>();
    private Handler mainHandler;

    public static MessageBus getInstance() {
        return instance;
    }

    /**
     * A listener is registered once per key, so adding it again does nothing.
     */
    public synchronized void addListener(int key, MessageListener listener) {
        List<MessageListener> list = listeners.get(key);
        if (list == null) {
            list = new ArrayList<MessageListener>();
            listeners.put(key, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void removeListener(int key, MessageListener listener) {
        List<MessageListener> list = listeners.get(key);
        if (list != null) {
            // Removes the listener from this key only.
            list.remove(listener);
        }
    }

    public void publish(int key, Object data) {
        final MessageEnvelope envelope = new MessageEnvelope(key, data);
        final List<MessageListener> targets;
        synchronized (this) {
            List<MessageListener> list = listeners.get(key);
            if (list == null || list.isEmpty()) {
                return;
            }
            // Delivery works on a copy, so listeners may add or remove listeners during delivery.
            // A listener removed after publish still gets a posted message.
            targets = new ArrayList<MessageListener>(list);
        }
        // On the main thread delivery is synchronous: publish returns after every listener has
        // run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(targets, envelope);
            return;
        }
        synchronized (this) {
            // The handler is made on first use off the main thread, under the lock so all
            // publishers share one.
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(targets, envelope);
            }
        });
    }

    /**
     * A listener that throws stops delivery to the listeners after it.
     */
    private static void deliver(List<MessageListener> targets, MessageEnvelope envelope) {
        for (MessageListener listener : targets) {
            listener.onMessage(envelope);
        }
    }
}
