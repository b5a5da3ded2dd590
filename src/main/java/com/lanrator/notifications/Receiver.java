/*
 * Builds and posts the app's notification. Notification is called by StartUpBootReceiver for each
 * fired timeout and by onReceive, which takes the "gas_" title, text and icon from preferences
 * with built-in defaults. Resources are looked up by name at run time, and tapping the
 * notification opens UnityPlayerNativeActivity.
 */
package com.lanrator.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import com.lanrator.unitybridge.ProxyActivity;
import com.prime31.UnityPlayerNativeActivity;

public class Receiver extends BroadcastReceiver {
    public static void Notification(Context context, String title, String message, String iconname, boolean playSound)
    {
        if (ProxyActivity.isActive > 0)
            return;

        Resources res = context.getResources();
        String package_name = context.getPackageName();
        // getIdentifier resolves by name, so an icon name stored in preferences must match a
        // drawable in this package.
        int soundId = res.getIdentifier("ford_gt_start", "raw", package_name);
        int iconId = res.getIdentifier(iconname, "drawable", package_name);
        int largeIconId = res.getIdentifier("app_icon", "drawable", package_name);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent contentIntent = new Intent(context, UnityPlayerNativeActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward rather
        // than stacking a new one.
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls,
        // refreshing its intent each time.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 0,
                contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // On API levels below Jelly Bean nothing is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            Bitmap icon = BitmapFactory.decodeResource(res, largeIconId);

            Notification.Builder builder = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(iconId)
                    .setLargeIcon(icon)
                    .setContentIntent(contentPendingIntent);
            if (playSound)
                    builder.setSound(resIdToUri(context, soundId));
            Notification notification = builder.build();
            // Auto-cancel dismisses the notification when the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // The fixed id 0 means each new notification replaces the one already shown.
            mNotificationManager.notify(0, notification);

        }
    }

    public static Uri resIdToUri(Context context,int resourceId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resourceId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Sound defaults to on when the sender set no extra.
        boolean playSound = intent.getBooleanExtra("playSound", true);
        SharedPreferences prefs = StartUpBootReceiver.Prefs(context);
        String title = prefs.getString("gas_title", "Nitro Nation Stories");
        String message = prefs.getString("gas_text", "Tank full of gasoline. Let`s race!");
        String iconname = prefs.getString("gas_icon", "push_icon_1");

        Notification(context, title, message, iconname, playSound);
    }
}
