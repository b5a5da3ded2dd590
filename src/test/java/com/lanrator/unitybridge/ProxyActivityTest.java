/*
 * Launches the game through Host and checks what ProxyActivity reports to the game and sets on the
 * device. A phone launch reads the locale, data dir and device id, fixes landscape and keeps the
 * screen on. It also schedules the repeating alarm to StartUpBootReceiver and counts started
 * activities in isActive. A stop lowers the count and writes the play marks into
 * StartUpBootReceiver's preferences. Host.launch resets the static fields first, so each test
 * begins as in a new process.
 */
package com.lanrator.unitybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.media.AudioManager;
import android.view.WindowManager;

import com.lanrator.notifications.AlarmService;
import com.lanrator.notifications.StartUpBootReceiver;
import com.prime31.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProxyActivityTest {
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static boolean screenKeptOn() {
        return (UnityPlayer.currentActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void phoneLaunchReadsTheDeviceAndCountsStartedActivities() {
        Locale.setDefault(Locale.GERMANY);
        ActivityController<UnityPlayerNativeActivity> game = Host.phone();
        UnityPlayerNativeActivity activity = game.get();

        assertEquals(activity.getApplicationInfo().dataDir, ProxyActivity.DataDir());
        // Language and country come back as three-letter ISO codes: Germany gives "deu" and "DEU".
        assertEquals("deu", ProxyActivity.GetLang());
        assertEquals("DEU", ProxyActivity.GetCountry());
        assertNotNull(ProxyActivity.DeviceId());
        assertFalse(ProxyActivity.IsOnTv());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(screenKeptOn());
        ShadowAlarmManager.ScheduledAlarm alarm = Host.alarms().peekNextScheduledAlarm();
        assertEquals(StartUpBootReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(15 * 60 * 1000, alarm.interval);
        assertEquals(1, ProxyActivity.isActive);

        // Ninety seconds are folded into the global time before the stop.
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        AlarmService.ForceUpdateGlobalTime();
        game.pause().stop();
        assertEquals(0, ProxyActivity.isActive);
        assertEquals(90, AlarmService.GetGlobalTime());
        // The defaults differ, 0 against -1, so equal values show that lastplay was written and
        // matches felaps.
        assertEquals(StartUpBootReceiver.Prefs(activity).getLong("felaps", 0), StartUpBootReceiver.Prefs(activity).getLong("lastplay", -1));
    }

    @Test
    public void tvLaunchTellsTheGameItRunsOnATv() {
        Host.phone();
        assertFalse(ProxyActivity.IsOnTv());
        // Host.launch reset runOnTv; the activity launched from the leanback launcher sets it.
        Host.launch(TvBridge.class, Intent.CATEGORY_LEANBACK_LAUNCHER);
        assertTrue(ProxyActivity.IsOnTv());
    }

    @Test
    public void backgroundMusicFollowsTheAudioManager() {
        Host.phone();
        AudioManager audio = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(ProxyActivity.IsBackgroundMusic());
        shadowOf(audio).setIsMusicActive(true);
        // The value is read from AudioManager on each call, so the change shows at once.
        assertTrue(ProxyActivity.IsBackgroundMusic());
    }

    @Test
    public void advertisingIdIsLookedUpOnceThenCached() {
        Host.phone();
        // AdvertisingIdClient returns a new random id on every lookup, so an equal second answer
        // shows the first was cached; Host.launch empties the cache, so a non-empty id shows a
        // lookup happened.
        String id = ProxyActivity.AdvertisingId();
        assertNotEquals("", id);
        assertEquals(id, ProxyActivity.AdvertisingId());
    }

    @Test
    public void screenOnStateSetsAndClearsTheWindowFlag() {
        Host.phone();
        ProxyActivity.SetScreenOnState(false);
        assertFalse(screenKeptOn());
        ProxyActivity.SetScreenOnState(true);
        assertTrue(screenKeptOn());
        // Unlike SetScreenOnState, this clears the flag only once the main looper has run.
        ProxyActivity.SetScreenOnStateFalse();
        ShadowLooper.idleMainLooper();
        assertFalse(screenKeptOn());
    }

    @Test
    public void manifestDeclaresTheC2dMessagePermissionOfBothManifestClasses() throws Exception {
        PackageManager packages = Host.phone().get().getPackageManager();
        for (String name : new String[] {com.selralix.aps.Manifest.permission.C2D_MESSAGE,
                com.google.android.gms.tagmanager.impl.Manifest.permission.C2D_MESSAGE}) {
            // getPermissionInfo throws NameNotFoundException when the manifest lacks the
            // permission, which fails the test; each permission must also be signature-protected.
            PermissionInfo info = packages.getPermissionInfo(name, 0);
            assertEquals(PermissionInfo.PROTECTION_SIGNATURE, info.getProtection());
        }
    }
}
