package hl.productor.fxlib;

/**
 * An engine object that holds GL resources. FxRegistry creates the registered objects on the GL
 * thread; each kind overrides the calls that concern it.
 */
public interface FxObject {

    /** Creates the object's GL resources; called once on the GL thread. */
    default void onCreateObject() {
    }

    /** Links a program; called once on the GL thread. */
    default void link() {
    }

    default boolean isLinked() {
        return true;
    }

    default boolean isReady() {
        return true;
    }

    default void setFinished() {
    }

    default boolean isFinished() {
        return false;
    }
}
