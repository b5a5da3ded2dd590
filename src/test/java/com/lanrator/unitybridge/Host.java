package com.lanrator.unitybridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.QueuedWork;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.prime31.UnityPlayerNativeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Plays Android's part for the tests: each launch starts as in a new process. */
public final class Host {
    public static <T extends Activity> ActivityController<T> launch(Class<T> type, String category) {
        ProxyActivity.firstTime = true;
        ProxyActivity.runOnTv = false;
        ProxyActivity.adId = "";
        ProxyActivity.isActive = 0;
        return Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN).addCategory(category)).setup();
    }

    public static ActivityController<UnityPlayerNativeActivity> phone() {
        return launch(UnityPlayerNativeActivity.class, Intent.CATEGORY_LAUNCHER);
    }

    /** Launches the game and sends it to the background, where notifications may post. */
    public static void background() {
        phone().pause().stop();
    }

    public static ShadowAlarmManager alarms() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** Moves the clock on to the repeating alarm's next time and delivers it as AlarmManager does. */
    public static void fireAlarm() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        long late = SystemClock.elapsedRealtime() - alarm.triggerAtTime;
        ShadowLooper.idleMainLooper(late < 0 ? -late : alarm.interval - late % alarm.interval, TimeUnit.MILLISECONDS);
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
    }

    /** Restarts the process as far as prefs go: what apply() queued is written, and the next read comes from disk. */
    public static void restart() throws Exception {
        QueuedWork.waitToFinish();
        Field cache = Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    /** The id of the app's resource of that name, as Receiver finds it. */
    public static int res(String name, String type) {
        Context context = RuntimeEnvironment.getApplication();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** The notification on show, or null. */
    public static Notification posted() {
        Context context = RuntimeEnvironment.getApplication();
        List<Notification> all = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    public static String postedTitle() {
        Notification notification = posted();
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }
}
