/*
 * Requests Android runtime permissions for Unity code and reports the outcome as a
 * PERMISSION_GRANTED, PERMISSION_DENIED or PERMISSION_RATIONALE string sent with UnitySendMessage
 * to a named object and method. Below Android M both methods treat every permission as granted.
 * GrantPermission keeps only permissions not yet held, replies at once if none remain, and
 * otherwise adds a view-less Fragment whose onStart issues the request and whose result callback
 * replies and then removes the fragment.
 */
package com.lanrator.permissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class PermissionGranter {

    private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";
    private static final String PERMISSION_RATIONALE = "PERMISSION_RATIONALE";

    public static boolean CheckPermission(String permission) {

        // Before M, permissions are granted at install time, so the check passes without asking
        // the system.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || UnityPlayer.currentActivity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void GrantPermission(final int requestCode, final String objectName, final String methodName, String... permissions) {

        final Activity activity = UnityPlayer.currentActivity;


             if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                 UnityPlayer.UnitySendMessage(objectName, methodName, PERMISSION_GRANTED);
                 return;
             }
             try {
                 boolean all_granted = true;
                 List<String> to_request = null;
                 for (int i = 0; i < permissions.length; ++i) {
                     String permission = permissions[i];
                     if (activity.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                         if (to_request == null)
                             to_request = new ArrayList<>(permissions.length - i);
                         to_request.add(permission);
                         all_granted = false;
                     }
                 }
                 // An empty permissions array also reaches this branch and reports granted.
                 if (all_granted) {
                     UnityPlayer.UnitySendMessage(objectName, methodName, PERMISSION_GRANTED);
                     return;
                 }
                 final String[] requestedPermissions = new String[to_request.size()];
                 to_request.toArray(requestedPermissions);

                 final FragmentManager fragmentManager = activity.getFragmentManager();
                 // A Fragment is used because the request result is delivered to its
                 // onRequestPermissionsResult.
                 final Fragment fragment = new Fragment() {
                     boolean rationale = false;

                     // Returns true only when lengths match and every code is granted; rationale
                     // ends true only if every denied permission would show a rationale, and stays
                     // false on a length mismatch such as a cancelled request.
                     boolean checkCodes(String[] _permissions, int[] codes) {
                         boolean r = true;
                         if (codes.length != _permissions.length) {
                             r = false;
                         } else {
                             rationale = true;
                             for (int i = 0; i < _permissions.length; ++i)
                                 if (codes[i] != PackageManager.PERMISSION_GRANTED) {
                                     // shouldShowRequestPermissionRationale is false for a
                                     // permission denied with "don't ask again", so one such
                                     // denial yields PERMISSION_DENIED.
                                     rationale &= shouldShowRequestPermissionRationale(_permissions[i]);
                                     r = false;
                                 }
                         }
                         return r;
                     }

                     @Override
                     public void onStart() {
                         super.onStart();
                         requestPermissions(requestedPermissions, requestCode);
                     }

                     @Override
                     public void onRequestPermissionsResult(final int reqCode, final String[] permissions, final int[] grantResults) {
                         // Results for other request codes are ignored and the fragment stays
                         // attached.
                         if (reqCode == requestCode) {
                             if (checkCodes(requestedPermissions, grantResults))
                                 UnityPlayer.UnitySendMessage(objectName, methodName, PERMISSION_GRANTED);
                             else
                                 UnityPlayer.UnitySendMessage(objectName, methodName, rationale ? PERMISSION_RATIONALE : PERMISSION_DENIED);
                             // Removing the fragment keeps a later onStart of the activity from
                             // requesting the permissions again.
                             final FragmentTransaction ftr = fragmentManager.beginTransaction();
                             ftr.remove(this);
                             ftr.commit();
                         }
                     }
                 };
                 FragmentTransaction transaction = fragmentManager.beginTransaction();
                 // Container id 0 attaches the fragment without a view.
                 transaction.add(0, fragment);
                 transaction.commit();
             } catch (Exception e) {
                 // Any failure while setting up the request is logged and reported to Unity as a
                 // denial.
                 Log.w("[PermissionGranter]", String.format("Unable to request permission: %s", e.getMessage()));
                 UnityPlayer.UnitySendMessage(objectName, methodName, PERMISSION_DENIED);
             }

    }

}
