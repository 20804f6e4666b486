// Stands in for the support library's NotificationCompat (the support-v4 r7 jar has no priorities,
// colour or build()); its Builder hands on to the platform's Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {
    public static final int PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT;
    public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;

    public static class Builder {
        private final Notification.Builder mBuilder;

        public Builder(Context context) {
            mBuilder = new Notification.Builder(context);
        }

        /**
         * In this stub the priority goes straight to the platform builder with no API check. The
         * support library's builder applies priority only from API 16, where the platform has it.
         */
        public Builder setPriority(int priority) {
            mBuilder.setPriority(priority);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        /**
         * The accent colour exists from API 21; earlier notifications are drawn without it.
         */
        public Builder setColor(int argb) {
            if (Build.VERSION.SDK_INT >= 21)
                mBuilder.setColor(argb);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setVibrate(long[] pattern) {
            mBuilder.setVibrate(pattern);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }
    }
}
