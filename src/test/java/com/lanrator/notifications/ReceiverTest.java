/*
 * Sends broadcasts to Receiver while the game is in the background and checks the notification it
 * posts. Without a "gas" entry in AlarmService, Receiver falls back to its own title, text, small
 * and large icon, and sound. With such an entry it takes that entry's title, text and icon, and a
 * false "playSound" extra leaves the notification silent.
 */
package com.lanrator.notifications;

import static com.lanrator.unitybridge.Host.posted;
import static com.lanrator.unitybridge.Host.res;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.lanrator.unitybridge.Host;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A broadcast to Receiver posts the gas notification. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    /**
     * The activity Host launched; broadcasts are sent from it and sound URIs are resolved against
     * it.
     */
    private Context context;

    @Before
    public void launchAndLeaveTheGame() {
        Host.background();
        context = UnityPlayer.currentActivity;
    }

    private Notification broadcast(Intent intent) {
        context.sendBroadcast(intent);
        // Sending only queues the broadcast; running the main looper delivers it to Receiver
        // before the posted notification is read.
        ShadowLooper.idleMainLooper();
        return posted();
    }

    @Test
    public void withoutAGasEntryItPostsItsDefaults() {
        Notification notification = broadcast(new Intent(context, Receiver.class));
        assertFalse(notification.extras.getString(Notification.EXTRA_TITLE).isEmpty());
        assertFalse(notification.extras.getString(Notification.EXTRA_TEXT).isEmpty());
        assertEquals(res("push_icon_1", "drawable"), notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        // The default sound is the raw resource ford_gt_start, as the URI that resIdToUri builds.
        assertEquals(Receiver.resIdToUri(context, res("ford_gt_start", "raw")), notification.sound);
    }

    @Test
    public void theGasEntryGivesItsTextAndIconAndTheIntentCanSilenceIt() {
        // The broadcast posts at once whatever the entry's 60 seconds; the test checks only that
        // the entry's title, text and icon are used.
        AlarmService.AddTimeoutNotification("gas", "Gas", "Tank full", "app_icon", 60, false, false);
        Notification notification = broadcast(new Intent(context, Receiver.class).putExtra("playSound", false));
        assertEquals("Gas", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tank full", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(res("app_icon", "drawable"), notification.getSmallIcon().getResId());
        assertNull(notification.sound);
    }
}
