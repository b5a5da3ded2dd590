/*
 * Static entry points, called through UnityPlayer.currentActivity, that read and write the
 * preferences store StartUpBootReceiver uses to schedule notifications. A scheduled notification
 * is an id in the "timeouts" string set plus per-id keys (_title, _text, _icon, _timeout,
 * _periodic), which StartUpBootReceiver.ProcessQuantum compares with the "felaps" clock and the
 * "lastplay" mark. Times come in as seconds and are stored as milliseconds. The service class
 * itself does no work when created or bound.
 */
package com.lanrator.notifications;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.unity3d.player.UnityPlayer;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class AlarmService extends Service {
    private NotificationManager mManager;

    public static void AddTimeoutNotification(String id, String title, String message, String iconname, long seconds, boolean repeat, boolean force) {
        SharedPreferences prefs = StartUpBootReceiver.Prefs(UnityPlayer.currentActivity);
        long felaps = prefs.getLong("felaps", 0);
        // A new HashSet is built because the instance returned by getStringSet must not be
        // modified in place.
        Set<String> timeouts = new HashSet<String>(prefs.getStringSet("timeouts", new HashSet<String>()));
        long timeoutMillis = seconds * 1000;
        // Without force, an id already in the set keeps its old settings, so repeated calls do not
        // restart its countdown.
        if (force || !timeouts.contains(id)) {
            timeouts.add(id);
            // A one-shot timeout is stored as a delay after the last-play mark; a periodic one
            // becomes an absolute point on the felaps clock, e.g. felaps 60000 and seconds 30
            // store 90000 when repeat is true, 30000 when false.
            prefs.edit().putString(id + "_title", title).putString(id + "_text", message).putString(id + "_icon", iconname).putLong(id + "_timeout", !repeat ? timeoutMillis : felaps + timeoutMillis).putBoolean(id + "_periodic", repeat).putStringSet("timeouts", timeouts).apply();
        }
    }

    /**
     * Only the texts change; the timeout and set membership are untouched, and the keys are
     * written even for an id not in the set.
     */
    public static void SetNotificationTranslation(String id, String title, String message) {
        SharedPreferences prefs = StartUpBootReceiver.Prefs(UnityPlayer.currentActivity);
        prefs.edit().putString(id + "_title", title).putString(id + "_text", message).apply();
    }

    /**
     * Copying felaps into lastplay restarts every one-shot countdown, since ProcessQuantum
     * measures those from lastplay.
     */
    public static void LastPlayNotification() {
        SharedPreferences prefs = StartUpBootReceiver.Prefs(UnityPlayer.currentActivity);
        long felaps = prefs.getLong("felaps", 0);
        prefs.edit().putLong("lastplay", felaps).apply();
    }

    /**
     * Same effect as LastPlayNotification: the current felaps becomes the last-play mark.
     */
    public static void AddNotification() {
        SharedPreferences prefs = StartUpBootReceiver.Prefs(UnityPlayer.currentActivity);
        long felaps = prefs.getLong("felaps", 0);
        prefs.edit().putLong("lastplay", felaps).apply();
    }

    /**
     * Setup folds elapsed uptime into felaps and re-arms the fifteen-minute alarm.
     */
    public static void ForceUpdateGlobalTime() {
        StartUpBootReceiver.Setup(UnityPlayer.currentActivity);
    }

    /**
     * Clock and last-play mark are set together, so one-shot delays count from the new time.
     */
    public static void SetGlobalTime(long seconds) {
        long millis = seconds * 1000;
        StartUpBootReceiver.Prefs(UnityPlayer.currentActivity).edit().putLong("felaps", millis).putLong("lastplay", millis).apply();
    }

    public static long GetGlobalTime() {
        // Integer division drops the sub-second part, e.g. 90999 ms reads as 90.
        return StartUpBootReceiver.Prefs(UnityPlayer.currentActivity).getLong("felaps", 0) / 1000;
    }

    public static void RemoveNotification(String id) {
        SharedPreferences prefs = StartUpBootReceiver.Prefs(UnityPlayer.currentActivity);
        // Only set membership is removed; the id's per-id keys stay in preferences.
        Set<String> timeouts = new HashSet<String>(prefs.getStringSet("timeouts", new HashSet<String>()));
        if (timeouts.contains(id)) {
            timeouts.remove(id);
            prefs.edit().putStringSet("timeouts", timeouts).apply();
        }
    }

    public static void ClearAllNotification() {
        SharedPreferences prefs = StartUpBootReceiver.Prefs(UnityPlayer.currentActivity);
        Set<String> timeouts = new HashSet<String>(prefs.getStringSet("timeouts", new HashSet<String>()));
        if (timeouts.size() > 0) {
            timeouts.clear();
            prefs.edit().putStringSet("timeouts", timeouts).apply();
        }
    }

    /**
     * Drops only one-shot entries; ids with _periodic true stay scheduled.
     */
    public static void ClearAllTimeoutNotification() {
        SharedPreferences prefs = StartUpBootReceiver.Prefs(UnityPlayer.currentActivity);
        Set<String> timeouts = new HashSet<String>(prefs.getStringSet("timeouts", new HashSet<String>()));
        if (timeouts.size() > 0) {
            List<String> keysToRemove = new LinkedList<String>();
            for (String id : timeouts) {
                boolean repeat = prefs.getBoolean(id + "_periodic", false);
                if (!repeat)
                    keysToRemove.add(id);
            }
            // Removal happens after the loop because changing the set while iterating it would
            // throw ConcurrentModificationException.
            for (String id : keysToRemove) {
                timeouts.remove(id);
            }
            prefs.edit().putStringSet("timeouts", timeouts).apply();
        }
    }

    /**
     * Returns the id of the last one-shot notification ProcessQuantum fired, or an empty string
     * when none is recorded or it was cleared.
     */
    public static String LastEvent() {
        SharedPreferences prefs = StartUpBootReceiver.Prefs(UnityPlayer.currentActivity);
        return prefs.getString("lastEvent", "");
    }

    public static void ClearLastEvent() {
        SharedPreferences prefs = StartUpBootReceiver.Prefs(UnityPlayer.currentActivity);
        prefs.edit().putString("lastEvent", "").apply();
    }

    /**
     * Even when enabled, ProcessQuantum plays sound only between 8:00 and 22:59 local time.
     */
    public static void SetSound(boolean state) {
        StartUpBootReceiver.Prefs(UnityPlayer.currentActivity).edit().putBoolean("playSound", state).apply();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind to this service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
