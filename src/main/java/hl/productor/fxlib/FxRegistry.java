package hl.productor.fxlib;

import java.util.ArrayList;

/**
 * Objects that need a GL context. They may be built on any thread; reset(), called by the
 * renderer on the GL thread, creates the ones registered since the last call.
 */
public class FxRegistry {
    private static final ArrayList<FxObject> pending = new ArrayList<FxObject>();
    private static final ArrayList<FxObject> created = new ArrayList<FxObject>();

    public static synchronized void register(FxObject object) {
        pending.add(object);
    }

    public static void reset() {
        ArrayList<FxObject> list;
        synchronized (FxRegistry.class) {
            list = new ArrayList<FxObject>(pending);
            pending.clear();
            created.addAll(list);
        }
        for (FxObject object : list) {
            object.onCreateObject();
            if (!object.isLinked()) {
                object.link();
            }
        }
    }

    /** Forgets every object, created or not; the GL context they belong to is going away. */
    public static synchronized void releaseAll() {
        for (FxObject object : created) {
            object.setFinished();
        }
        pending.clear();
        created.clear();
    }
}
