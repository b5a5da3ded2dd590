/*
 * Drives AlarmService the way the game does, then lets Host deliver the repeating alarm and checks
 * what NotificationManager shows. Entries are added by id as one-shot or periodic. One-shots count
 * seconds without play and set LastEvent when they post. Periodic entries count from the global
 * time at which they were added and leave LastEvent empty. Host.restart between steps makes the
 * next read come from disk, so those steps check what AlarmService stored in its preferences
 * rather than what it holds in memory.
 */
package com.lanrator.notifications;

import static com.lanrator.unitybridge.Host.fireAlarm;
import static com.lanrator.unitybridge.Host.postedTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;

import com.lanrator.unitybridge.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The game schedules through AlarmService; the 15-minute alarm posts what is due. */
@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
    /**
     * Each test starts with the game stopped, since posting happens only then, and with the global
     * time at 1000 so that due times have a known base.
     */
    @Before
    public void launchAndLeaveTheGame() {
        Host.background();
        AlarmService.SetGlobalTime(1000);
    }

    @Test
    public void aOneShotEntryPostsOnceItsSecondsWithoutPlayHavePassed() throws Exception {
        AlarmService.AddTimeoutNotification("race", "Race", "Come back", "push_icon_1", 20 * 60, false, false);
        AlarmService.SetNotificationTranslation("race", "Rennen", "Komm zurück");
        // The first delivery comes before the 20 minutes have passed, so nothing posts; the next
        // one, an alarm interval later, is past them.
        fireAlarm();
        assertNull(postedTitle());

        fireAlarm();
        Notification notification = Host.posted();
        // The translation set for the id replaces the title and text given when the entry was
        // added.
        assertEquals("Rennen", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Komm zurück", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Host.res("push_icon_1", "drawable"), notification.getSmallIcon().getResId());
        assertEquals("race", AlarmService.LastEvent());
        // LastEvent names the one-shot id that last posted until it is cleared, after which it is
        // an empty string.
        AlarmService.ClearLastEvent();
        assertEquals("", AlarmService.LastEvent());
    }

    @Test
    public void aPeriodicEntryPostsAtTheGlobalTimeItWasAddedPlusItsSeconds() throws Exception {
        // Added at global time 1000 with 600 seconds, so it is due at 1600, which the first
        // delivery already reaches.
        AlarmService.AddTimeoutNotification("bonus", "Bonus", "Ready", "push_icon_1", 10 * 60, true, false);
        fireAlarm();
        assertEquals("Bonus", postedTitle());
        // Periodic entries do not set LastEvent.
        assertEquals("", AlarmService.LastEvent());
    }

    @Test
    public void anIdAlreadyThereKeepsItsTextUnlessForced() throws Exception {
        AlarmService.AddTimeoutNotification("race", "First", "", "push_icon_1", 10 * 60, false, false);
        // Without force, a second add for an id already there is ignored, so the first title still
        // posts.
        AlarmService.AddTimeoutNotification("race", "Second", "", "push_icon_1", 10 * 60, false, false);
        fireAlarm();
        assertEquals("First", postedTitle());

        // Forced, the add replaces the entry; its 20 minutes run from the last play and not from
        // this call, so it is already due at the next delivery.
        AlarmService.AddTimeoutNotification("race", "Forced", "", "push_icon_1", 20 * 60, false, true);
        fireAlarm();
        assertEquals("Forced", postedTitle());
    }

    @Test
    public void removingAddingAgainAndClearingLastAcrossARestart() throws Exception {
        AlarmService.AddTimeoutNotification("race", "Race", "", "push_icon_1", 10 * 60, false, false);
        AlarmService.AddTimeoutNotification("bonus", "Bonus", "", "push_icon_1", 10 * 60, true, false);
        // Removal is checked across a restart: only the periodic entry posts.
        AlarmService.RemoveNotification("race");
        Host.restart();
        fireAlarm();
        assertEquals("Bonus", postedTitle());
        assertEquals("", AlarmService.LastEvent());

        // Marks a fresh play, so the one-shot added next counts its 10 minutes from here and posts
        // at the following delivery.
        AlarmService.LastPlayNotification();
        AlarmService.AddTimeoutNotification("race", "Race", "", "push_icon_1", 10 * 60, false, false);
        Host.restart();
        fireAlarm();
        assertEquals("race", AlarmService.LastEvent());

        AlarmService.ClearLastEvent();
        AlarmService.AddTimeoutNotification("race", "Race", "", "push_icon_1", 20 * 60, false, true);
        // ClearAllNotification drops the forced one-shot too, so after the restart nothing sets
        // LastEvent.
        AlarmService.ClearAllNotification();
        Host.restart();
        fireAlarm();
        assertEquals("", AlarmService.LastEvent());
    }

    @Test
    public void clearAllTimeoutNotificationKeepsThePeriodicEntries() throws Exception {
        AlarmService.AddTimeoutNotification("race", "Race", "", "push_icon_1", 10 * 60, false, false);
        AlarmService.AddTimeoutNotification("bonus", "Bonus", "", "push_icon_1", 10 * 60, true, false);
        // Only the one-shot entry goes; the periodic one still posts after the restart.
        AlarmService.ClearAllTimeoutNotification();
        Host.restart();
        fireAlarm();
        assertEquals("Bonus", postedTitle());
        assertEquals("", AlarmService.LastEvent());
    }

    @Test
    public void theGlobalTimeCountsWholeSecondsFromItsLastMark() {
        assertEquals(1000, AlarmService.GetGlobalTime());
        // 90.5 seconds pass on the looper clock; ForceUpdateGlobalTime folds them into the global
        // time and drops the half second: 1000 + 90 = 1090.
        ShadowLooper.idleMainLooper(90_500, TimeUnit.MILLISECONDS);
        AlarmService.ForceUpdateGlobalTime();
        assertEquals(1090, AlarmService.GetGlobalTime());
    }

    @Test
    public void lastPlayRestartsTheOneShotCountdown() throws Exception {
        AlarmService.AddTimeoutNotification("race", "Race", "", "push_icon_1", 20 * 60, false, false);
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        AlarmService.ForceUpdateGlobalTime();
        // Ten minutes in, the last-play mark is reset, so the 20-minute countdown starts over
        // here; the next delivery falls short of it and only the one after posts.
        AlarmService.LastPlayNotification();
        fireAlarm();
        assertNull(postedTitle());

        fireAlarm();
        assertEquals("Race", postedTitle());
    }
}
