/*
 * Starts Firebase with the options for the running package and keeps what CCPushService reads: the
 * settings (enabled, owner, binding, labels) that the game stores with cc_push_settings, and the
 * token that the service registers, which the game reads with cc_push_token. It also creates the
 * notification channel, named from labels.
 */
package com.tortabex.contingencycommand;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

public class CCAndroidPush extends ExtensionBase {
    static final Object LOCK = new Object();
    static volatile JSONObject labels = new JSONObject();

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("cc_push", Context.MODE_PRIVATE);
    }

    /**
     * Starts Firebase once per process; later calls find the app already there.
     */
    static synchronized void initialize(Context context) {
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context, CCPushConfig.options(context.getPackageName()));
        }
    }

    static void registered(Context context, String token) {
        prefs(context).edit().putString("token", token).commit();
    }

    /**
     * From API 33 this also reflects whether the notification permission is granted.
     */
    static boolean allowed(Context context) {
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
    }

    static void channel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel("galaxy_reminders",
            labels.optString("channel", "Galaxy reminders"), NotificationManager.IMPORTANCE_DEFAULT);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    @Override
    public void Init() {
        initialize(RunnerActivity.CurrentActivity);
    }

    /**
     * Stores the settings that CCPushService checks; labels must be a JSON object, otherwise
     * nothing is stored and 0 is returned.
     */
    public double cc_push_settings(double enabled, String owner, String binding, String labels) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(labels);
        } catch (Exception error) {
            return 0;
        }
        synchronized (LOCK) {
            prefs(RunnerActivity.CurrentActivity).edit().putBoolean("enabled", enabled != 0).putString("owner", owner)
                .putString("binding", binding).putString("labels", labels).commit();
            CCAndroidPush.labels = parsed;
        }
        return 1;
    }

    public String cc_push_token() {
        return prefs(RunnerActivity.CurrentActivity).getString("token", "");
    }
}
