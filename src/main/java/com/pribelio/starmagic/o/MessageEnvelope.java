package com.pribelio.starmagic.o;

/**
 * One message of the {@link MessageBus}: the key it was published on and its data.
 */
public class MessageEnvelope {
    private final int key;
    private final Object data;

    /**
     * The key is fixed. The data is kept as given, not copied.
     */
    public MessageEnvelope(int key, Object data) {
        this.key = key;
        this.data = data;
    }

    public int getKey() {
        return key;
    }

    public Object getData() {
        return data;
    }
}
