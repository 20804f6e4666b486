/*
 * Tracks app-wide activity state from lifecycle callbacks in static fields, so any code can ask
 * whether the app is visible, in the foreground or holding a TableActivity, and which activity is
 * resumed. Visibility and foreground are not flags: each comes from comparing two counters of
 * paired callbacks that only grow. The handler sees nothing until it is registered with the
 * Application to receive these callbacks.
 */
package com.drabevan.app.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.drabevan.app.DrabeVan;
import com.drabevan.app.activities.TableActivity;

public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks
{
    /**
     * Created minus destroyed TableActivity instances; above zero means at least one still exists.
     */
    private static int existingTableActivities;
    private static int started;
    private static int stopped;
    private static int resumed;
    private static int paused;
    private static Activity currentActivity;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        if (activity instanceof TableActivity)
        {
            ++existingTableActivities;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        if (activity instanceof TableActivity)
        {
            --existingTableActivities;
        }
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        // Counted before the check below, so the activity being resumed already counts toward the
        // foreground test.
        ++resumed;
        currentActivity = activity;

        if (isApplicationInForeground())
        {
            DrabeVan app = (DrabeVan) activity.getApplication();
            app.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        ++paused;
        // Cleared on every pause, so getCurrentActivity returns null between one activity pausing
        // and the next one resuming.
        currentActivity = null;
        Log.w("test", "application is in foreground: " + (resumed > paused));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {

    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        ++started;
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        ++stopped;
        Log.w("test", "application is visible: " + (started > stopped));
    }

    public static boolean isApplicationVisible()
    {
        return started > stopped;
    }

    public static boolean isApplicationInForeground()
    {
        return resumed > paused;
    }

    public static boolean isTableActivityRunning()
    {
        return existingTableActivities > 0;
    }

    public static Activity getCurrentActivity()
    {
        return currentActivity;
    }
}
