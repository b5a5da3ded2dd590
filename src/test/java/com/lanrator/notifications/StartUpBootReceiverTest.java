/*
 * Checks what the repeating alarm posts depending on the game's state and the local hour, and what
 * a boot broadcast sets up. Nothing posts while the game is started. A posted notification carries
 * the sound only after SetSound(true) and at a daytime hour. The local hour is pinned by changing
 * the JVM's default time zone, which @After puts back.
 */
package com.lanrator.notifications;

import static com.lanrator.unitybridge.Host.fireAlarm;
import static com.lanrator.unitybridge.Host.posted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.lanrator.unitybridge.Host;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartUpBootReceiverTest {
    /**
     * Captured when the test instance is made, before localHour changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Pins the default time zone so that the local hour is now the given one. */
    private static void localHour(int hour) {
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset falls in -12..+11; e.g. at 20 UTC for hour 12, floorMod(12 - 20 + 12, 24) -
        // 12 = -8 gives "GMT-08:00", and 20 - 8 = 12.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", Math.floorMod(hour - utc + 12, 24) - 12)));
    }

    private static void addRace(int minutes) {
        // Forced, so each call replaces the earlier race entry.
        AlarmService.AddTimeoutNotification("race", "Race", "", "push_icon_1", minutes * 60, false, true);
    }

    @Test
    public void nothingPostsWhileTheGameIsStarted() throws Exception {
        // Launched and left running, so the game counts as started.
        Host.phone();
        addRace(10);
        fireAlarm();
        assertNull(posted());
    }

    @Test
    public void aNotificationSoundsOnlyWhenAskedAndInTheDay() throws Exception {
        Host.background();
        localHour(12);
        addRace(10);
        fireAlarm();
        // Noon, but SetSound was not called, so there is no sound.
        assertNull(posted().sound);

        AlarmService.SetSound(true);
        addRace(20);
        fireAlarm();
        assertEquals(Receiver.resIdToUri(UnityPlayer.currentActivity, Host.res("ford_gt_start", "raw")), posted().sound);

        // SetSound(true) still holds, yet at 3 at night the notification is silent.
        localHour(3);
        addRace(40);
        fireAlarm();
        assertNull(posted().sound);
    }

    @Test
    public void bootSetsTheAlarmUpAgainWithoutCountingTheOldMark() {
        Host.background();
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        // getNextScheduledAlarm removes the alarm that the launch scheduled, so the one found
        // after the boot broadcast must be new.
        Host.alarms().getNextScheduledAlarm();

        UnityPlayer.currentActivity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNotNull(Host.alarms().peekNextScheduledAlarm());
        // The ten minutes counted before the boot are not carried over.
        assertEquals(0, AlarmService.GetGlobalTime());
    }
}
