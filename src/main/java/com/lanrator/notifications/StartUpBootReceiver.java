/*
 * Keeps a "felaps" clock in milliseconds in the "jcgprefs" preferences that advances only by
 * device uptime read from elapsedRealtime, and fires scheduled notifications as it passes their
 * timeouts. Setup re-arms a fifteen-minute repeating alarm aimed back at this receiver with the
 * timeQuantum extra, and each alarm runs ProcessQuantum. "last_quantum" holds the elapsedRealtime
 * of the last update; on boot it is removed, because uptime restarts at zero, so time while the
 * device was off is not counted and Setup re-arms the alarm.
 */
package com.lanrator.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class StartUpBootReceiver extends BroadcastReceiver
{

    public static SharedPreferences Prefs(Context context) {
        return context.getSharedPreferences("jcgprefs", Context.MODE_PRIVATE);
    }

    public static void Setup(Context ctx) {

        Intent intent = new Intent(ctx, StartUpBootReceiver.class);
        intent.putExtra("timeQuantum", true);
        // Setup always builds the same broadcast intent, so cancel matches the alarm registered by
        // an earlier call and only one stays active.
        PendingIntent intentPending = PendingIntent.getBroadcast(ctx, 0, intent, 0);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(intentPending);

        final SharedPreferences prefs = Prefs(ctx);

        long currentElaps = SystemClock.elapsedRealtime();
        long lastMark = prefs.getLong("last_quantum", currentElaps);
        long oldGlobalTime = prefs.getLong("felaps", 0);

        // Math.max keeps a stale mark from subtracting time, e.g. last_quantum 900000 with current
        // uptime 120000 adds 0.
        long globalTime = oldGlobalTime + Math.max(currentElaps - lastMark, 0);

        prefs.edit().putLong("last_quantum", currentElaps).putLong("felaps", globalTime).apply();

        long nextQuantum = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
        long nextQuantumElaps = currentElaps + nextQuantum;
        // ELAPSED_REALTIME alarms do not wake a sleeping device; they are delivered when it next
        // wakes.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, nextQuantumElaps, nextQuantum, intentPending);

        Log.d("startuptest","StartUpBootReceiver Setup, next run in " + (nextQuantumElaps - currentElaps) + " time added " + (globalTime - oldGlobalTime) +" globalTime = " + globalTime);
    }

    void ProcessQuantum(Context ctx)
    {
        final SharedPreferences prefs = Prefs(ctx);

        long currentElaps = SystemClock.elapsedRealtime();
        long lastMark = prefs.getLong("last_quantum", currentElaps);
        long oldGlobalTime = prefs.getLong("felaps", 0);
        long globalTime = oldGlobalTime + Math.max(currentElaps - lastMark, 0);

        // Without a last-play mark, lastplay equals the old clock, so one-shot intervals start
        // from zero.
        long lastPlayed = prefs.getLong("lastplay", oldGlobalTime);

        // A one-shot fires when time since last play crosses its delay during this quantum, e.g.
        // lastplay 0, clock 900000 to 1800000 and timeout 1200000 fire.
        long prevLastPlayInterval = oldGlobalTime - lastPlayed;
        long currentLastPlayInterval = globalTime - lastPlayed;

        Set<String> timeouts = prefs.getStringSet("timeouts", new HashSet<String>());

        for (String timeout_id: timeouts)
        {
            // A missing timeout reads as Long.MAX_VALUE, which no interval can reach.
            long timeout = prefs.getLong(timeout_id + "_timeout", Long.MAX_VALUE);
            boolean repeat = prefs.getBoolean(timeout_id + "_periodic", false);
            boolean fire = false;
            // Periodic timeouts are absolute clock points, so they are tested against the clock
            // itself.
            if (repeat)
                fire = (oldGlobalTime <= timeout && timeout <= globalTime);
            else
                fire = (prevLastPlayInterval <= timeout && timeout <= currentLastPlayInterval);

            if (fire)
            {
                String title = prefs.getString(timeout_id + "_title", "");
                String text = prefs.getString(timeout_id + "_text", "");
                String icon = prefs.getString(timeout_id + "_icon", "");

                boolean playSound = prefs.getBoolean("playSound", false);

                // A sound setting of true is kept only from 8:00 up to 22:59 by the device's local
                // hour.
                if (playSound) {

                    Calendar cal = Calendar.getInstance();
                    int hour = cal.get(Calendar.HOUR_OF_DAY);

                    if (8 <= hour && hour < 23)
                        playSound = true;
                    else
                        playSound = false;
                }
                Receiver.Notification(ctx, title, text, icon, playSound);

                // Only one-shot firings are recorded for AlarmService.LastEvent.
                if (!repeat)
                    prefs.edit().putString("lastEvent", timeout_id).apply();
            }
        }

        // The clock and the uptime mark are written together so the next quantum measures from
        // this point.
        prefs.edit().putLong("felaps", globalTime).putLong("last_quantum", currentElaps).apply();
        Log.d("startuptest","StartUpBootReceiver globalTime = " + globalTime);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Alarm broadcasts carry the timeQuantum extra; a boot broadcast has none and takes the
        // second branch.
        if (intent.getBooleanExtra("timeQuantum", false))
        {
            ProcessQuantum(context);
        } else
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            final SharedPreferences prefs = Prefs(context);
            prefs.edit().remove("last_quantum").apply();
            Setup(context);
        }
    }
}
