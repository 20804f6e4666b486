/*
 * After the app's own package is replaced, posts one notification per new feature, each at most
 * once. A boolean in the default shared preferences records that a feature was announced, and
 * showFeatureNotification skips any key already true. Each notification opens MainActivity,
 * optionally carrying a boolean extra.
 */
package com.drabevan.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.drabevan.app.activities.MainActivity;

public class MyUpdatedAppReceiver extends BroadcastReceiver {

    public static final String NEW_FEATURE_SNG_KEY = "newFeatureSng";
    public static final String NEW_FEATURE_OMAHA_KEY = "newFeatureOmaha";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            Utils.logWarning(this.getClass().getSimpleName() + " " + intent.getAction());
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // Each call has its own preference key and notification id, so the two announcements
            // are tracked and shown independently. The Omaha one passes null and opens
            // MainActivity with no extra.
            showFeatureNotification(context, sharedPref, NEW_FEATURE_SNG_KEY, R.drawable.icon_tournament, "Sit & Go Tournaments", "You can now play tournaments too!", 2000, "showCreateSitAndGo");
            showFeatureNotification(context, sharedPref, NEW_FEATURE_OMAHA_KEY, R.drawable.icon_omaha, "Omaha Hold'em", "You can now play Omaha!", 2001, null);
        }
    }

    private void showFeatureNotification(Context context, SharedPreferences sharedPref, String newFeatureKey, int iconResId, String title, String text, int notificationId, String intentExtraKey) {
        // A missing key reads as false, so the first update that reaches this code counts as not
        // yet announced.
        boolean newFeature = sharedPref.getBoolean(newFeatureKey, false);
        if (!newFeature) {
            Utils.logWarning(this.getClass().getSimpleName() + " " + newFeatureKey);

            // The flag is set before posting, with apply() saving it asynchronously. A later
            // package replacement therefore does not announce again, even if the user dismissed
            // the notification unseen.
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putBoolean(newFeatureKey, true);
            edit.apply();

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setSmallIcon(iconResId)
                            .setColor(context.getResources().getColor(R.color.red_notification))
                            .setContentTitle(title)
                            .setContentText(text)
                            .setAutoCancel(true);


            Intent resultIntent = new Intent(context, MainActivity.class);
            // A null or empty key leaves the intent without an extra.
            if (intentExtraKey != null && !intentExtraKey.isEmpty()) {
                resultIntent.putExtra(intentExtraKey, true);
            }
            // If MainActivity is already on top, the intent goes to that instance instead of a new
            // one, and any activities above it are cleared.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // a distinct request code per notification keeps each one's extras
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Posting with the same id replaces any earlier notification that used that id rather
            // than adding a second one.
            mNotificationManager.notify(notificationId, mBuilder.build());
        }
    }

}
