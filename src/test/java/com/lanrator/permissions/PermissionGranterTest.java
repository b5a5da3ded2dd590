/*
 * Calls PermissionGranter as the game does and plays the system permission dialog by handing
 * results back to the activity. GrantPermission asks only for the permissions not yet held. It
 * answers the game object through UnitySendMessage with PERMISSION_GRANTED, PERMISSION_DENIED or
 * PERMISSION_RATIONALE. UnityPlayer logs each message under the tag "Unity", so the last log line
 * with that tag is the game's last answer.
 */
package com.lanrator.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lanrator.unitybridge.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionGranterTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /**
     * The launched activity whose started requests and fragments the tests inspect; launching it
     * also makes it UnityPlayer.currentActivity.
     */
    private Activity activity;

    @Before
    public void launch() {
        activity = Host.phone().get();
    }

    /** What the game object last heard through UnitySendMessage, or null. */
    private static String answer() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    /** The request that the permission dialog got. */
    private ShadowActivity.IntentForResult request(int requestCode, String... permissions) {
        PermissionGranter.GrantPermission(requestCode, "Player", "OnPermission", permissions);
        // Runs the main-thread work queued so far before the started request is read; peek returns
        // null when no dialog was started.
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).peekNextStartedActivityForResult();
    }

    private void reply(ShadowActivity.IntentForResult request, String[] names, int... results) {
        // Builds the result the system dialog would return: the names asked about and one result
        // per name, in the same order.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Delivered with RESULT_OK against the request's own intent, so the result is routed back
        // to the request that started it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void checkPermissionIsTrueOnlyOnceGranted() {
        assertFalse(PermissionGranter.CheckPermission(CAMERA));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        assertTrue(PermissionGranter.CheckPermission(CAMERA));
    }

    @Test
    public void grantPermissionAsksForTheMissingOnesAndAnswersTheGame() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        ShadowActivity.IntentForResult request = request(7, CAMERA, LOCATION);
        // CAMERA is already held, so the dialog asks only for LOCATION, and no answer goes out
        // until the dialog replies.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        assertArrayEquals(new String[] {LOCATION}, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        assertNull(answer());

        reply(request, new String[] {LOCATION}, GRANTED);
        assertEquals("Player.OnPermission(PERMISSION_GRANTED)", answer());
    }

    @Test
    public void grantPermissionAnswersAtOnceWhenAllAreHeld() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, LOCATION);
        // With both permissions held, no dialog starts and the answer is sent at once.
        assertNull(request(7, CAMERA, LOCATION));
        assertEquals("Player.OnPermission(PERMISSION_GRANTED)", answer());
    }

    @Test
    public void aDenialAnswersRationaleOnlyWhereTheDialogShouldExplain() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        String[] both = {CAMERA, LOCATION};
        // CAMERA denied with a rationale to show and LOCATION granted gives RATIONALE.
        reply(request(7, both), both, DENIED, GRANTED);
        assertEquals("Player.OnPermission(PERMISSION_RATIONALE)", answer());

        // Clears the log so that answer() cannot read the reply to the first request.
        ShadowLog.clear();
        // Once LOCATION, which has no rationale set, is denied as well, the answer is DENIED.
        reply(request(8, both), both, DENIED, DENIED);
        assertEquals("Player.OnPermission(PERMISSION_DENIED)", answer());
    }

    @Test
    public void aCancelledDialogIsDeniedAndOtherRequestCodesAreIgnored() {
        ShadowActivity.IntentForResult request = request(7, CAMERA);
        // The fragment GrantPermission added to ask; a result for request code 8 does not match
        // the 7 it asked with, so no answer is sent.
        Fragment asking = activity.getFragmentManager().getFragments().get(0);
        asking.onRequestPermissionsResult(8, new String[] {CAMERA}, new int[] {GRANTED});
        assertNull(answer());

        // A cancelled dialog returns no data, and that still answers DENIED.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals("Player.OnPermission(PERMISSION_DENIED)", answer());
    }
}
