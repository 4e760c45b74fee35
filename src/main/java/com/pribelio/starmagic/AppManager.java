package com.pribelio.starmagic;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open screens (BaseActivity registers each one) so that they can be closed together or
 * by class.
 */
public class AppManager {
    /**
     * Created when the class loads; one list for the whole process.
     */
    private static final AppManager instance = new AppManager();
    private final List<Activity> activities = new ArrayList<Activity>();

    public static AppManager getInstance() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public synchronized void finishActivity(Class<?> cls) {
        // The loop runs over a copy, so the list can change during the loop, for example through
        // removeActivity, without breaking it.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            // The class must match exactly; a subclass of cls is not finished.
            if (activity.getClass().equals(cls)) {
                activity.finish();
            }
        }
    }

    public synchronized void finishAllActivities(Context context) {
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
        // The list is emptied now rather than waiting for each screen to unregister itself.
        activities.clear();
    }
}
