package com.pribelio.starmagic.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Deep copies of the project's clips and entities (through serialization), so that an editing
 * screen can keep the originals to restore when the user cancels.
 */
public class ClipCopier {
    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T object) {
        // Null copies to null without touching the streams.
        if (object == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // Every object reachable from this one must be Serializable. Otherwise writeObject
            // throws, and the copy fails with IllegalStateException.
            out.writeObject(object);
            out.close();
            // One stream is used for the whole graph, so objects shared inside the original stay
            // shared inside the copy.
            return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("copy of " + object.getClass().getName(), e);
        }
    }

    /** A new list holding deep copies of the items; an empty list for null. */
    public static <T> ArrayList<T> deepCopyList(List<T> list) {
        // The items are wrapped in an ArrayList first, so any List type can be copied. Items
        // shared across the list stay shared in the copy.
        return list == null ? new ArrayList<T>() : deepCopy(new ArrayList<T>(list));
    }
}
