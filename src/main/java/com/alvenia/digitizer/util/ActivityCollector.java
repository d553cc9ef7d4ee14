package com.alvenia.digitizer.util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The app's open screens, so that one screen can close another.
 */
public class ActivityCollector {
    private static final List<WeakReference<Activity>> activities = new LinkedList<>();

    public static void addActivity(Activity activity) {
        activities.add(new WeakReference<>(activity));
    }

    /**
     * Finishes every open screen of the class.
     */
    public static void finishActivity(Class<?> cls) {
        Iterator<WeakReference<Activity>> iterator = activities.iterator();
        while (iterator.hasNext()) {
            Activity activity = iterator.next().get();
            if (activity == null || activity.isFinishing()) {
                iterator.remove();
            } else if (activity.getClass() == cls) {
                iterator.remove();
                activity.finish();
            }
        }
    }

    /**
     * Removes the screens of the class, closing them.
     */
    public static void remove(Class<?> cls) {
        finishActivity(cls);
    }
}
