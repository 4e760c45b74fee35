package com.pribelio.starmagic.o;

/**
 * Receives the messages published on the keys it is registered for with {@link MessageBus}.
 */
public interface MessageListener {
    /**
     * Called on the main thread, once for each publish on a key it is registered for.
     */
    void onMessage(MessageEnvelope envelope);
}
