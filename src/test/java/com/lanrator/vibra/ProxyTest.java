/*
 * Drives Proxy's vibration calls and reads the result from the shadow Vibrator. vibrate(ms) and
 * stopVibrate hand their work to the Proxy.threads executor, so tests wait on it before checking,
 * while the pattern calls are checked straight after the call. Repeating on/off patterns are laid
 * out as whole cycles. A new pattern starts in the phase of the one already running, counted by
 * the clock the looper moves.
 */
package com.lanrator.vibra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.lanrator.unitybridge.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Instrumented, so that Proxy reads the clock that the looper moves. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanrator.vibra")
public class ProxyTest {
    private ShadowVibrator vibrator;

    @Before
    public void launch() {
        vibrator = shadowOf((Vibrator) Host.phone().get().getSystemService(Context.VIBRATOR_SERVICE));
        // Stopping first brings Proxy's static state back to a stopped vibrator for each test.
        Proxy.stopVibrate();
    }

    /** Waits for the worker thread that vibrate(ms) and stopVibrate hand their work to. */
    private static void drain() throws Exception {
        // get() returns after the empty task has run, behind the work submitted before it.
        Proxy.threads.submit(() -> { }).get();
    }

    @Test
    public void vibratesForMillisAndStops() throws Exception {
        // 2 is the state read right after the stop in launch.
        assertEquals(2, Proxy.getVibraState());
        Proxy.vibrate(300);
        drain();
        assertTrue(vibrator.isVibrating());
        assertEquals(300, vibrator.getMilliseconds());
        Proxy.stopVibrate();
        drain();
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void aPatternRightAfterStopKeepsVibratingWhileTheWorkerIsBusy() throws Exception {
        CountDownLatch busy = new CountDownLatch(1);
        // Holds the worker, so the stop queued by the game thread cannot run yet.
        Proxy.threads.submit(() -> { busy.await(); return null; });
        Thread game = new Thread(() -> { Proxy.stopVibrate(); Proxy.vibrate(1000, 100, 150, false); });
        game.start();
        // Bounded, so the test goes on even if the game thread waits for the worker.
        game.join(500);
        busy.countDown();
        game.join();
        drain();
        // The stop queued before the pattern must not end it once the worker catches up.
        assertTrue(vibrator.isVibrating());
    }

    @Test
    public void onOffVibrationLaysOutItsCycles() {
        Proxy.vibrate(1000, 100, 150, true);
        // Four 250 ms cycles of 100 on and 150 off fill the 1000 ms, plus a closing 100 on; repeat
        // index 2 loops from the first 150 gap, so on and off keep alternating.
        assertArrayEquals(new long[] {0, 100, 150, 100, 150, 100, 150, 100, 150, 100}, vibrator.getPattern());
        assertEquals(2, vibrator.getRepeat());
    }

    @Test
    public void aNewRepeatingPatternFollowsThePhaseOfTheRunningOne() {
        Proxy.vibrate(1000, 100, 150, true);
        ShadowLooper.idleMainLooper(420, TimeUnit.MILLISECONDS);
        Proxy.vibrate(500, 100, 150, true);
        // 420 ms into the running pattern is 170 into its 250 ms cycle, which is 70 into the 150
        // gap, so the new pattern waits the 80 left.
        assertEquals(80, vibrator.getPattern()[0]);
        ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
        Proxy.vibrate(500, 100, 150, true);
        // The phase still counts from the first pattern: 450 ms is 200 into the cycle, leaving 50
        // of the gap.
        assertEquals(50, vibrator.getPattern()[0]);
    }

    @Test
    public void vibratePatternPutsThePatternBehindTheDelaySlot() {
        Proxy.vibratePattern(-1, new int[] {10, 20, 30});
        // A zero delay slot goes in front, so the caller's values shift up by one place; repeat -1
        // stays.
        assertArrayEquals(new long[] {0, 10, 20, 30}, vibrator.getPattern());
        assertEquals(-1, vibrator.getRepeat());
        Proxy.vibratePattern(1, new int[] {10, 20, 30, 40});
        // With repeat 1, the caller's second value, 20, is appended and the repeat index becomes
        // 3.
        assertArrayEquals(new long[] {0, 10, 20, 30, 40, 20}, vibrator.getPattern());
        assertEquals(3, vibrator.getRepeat());
    }
}
