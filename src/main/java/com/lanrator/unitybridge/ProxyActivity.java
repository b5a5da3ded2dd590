/*
 * Gathers device and locale facts once, when the Unity activity is first created, and exposes them
 * through static getters, alongside lifecycle hooks that the activity forwards. Every call goes
 * through UnityPlayer.currentActivity, so onCreate must run after Unity has set it. Until then
 * DataDir, GetLang and GetCountry return empty strings and DeviceId returns null. onStart hands
 * the system vibrator to the vibration proxy, and onStop schedules a notification.
 */
package com.lanrator.unitybridge;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lanrator.notifications.AlarmService;
import com.lanrator.notifications.StartUpBootReceiver;
import com.lanrator.vibra.Proxy;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public final class ProxyActivity
{
	/**
	 * Raised by onStart and lowered by onStop, so it is positive while a started activity has not
	 * yet stopped.
	 */
	public static int isActive=0;
	/**
	 * Static, so the setup block in onCreate runs once per process even if the activity is
	 * recreated.
	 */
	static boolean firstTime=true;
	static String country="";
	static String lang="";
	static String dataDir="";
	static boolean	runOnTv=false;
	
	static String	adId="";
	static String   deviceId = null;

	public static String DeviceId()
	{
		return  deviceId;
	}

	public static String AdvertisingId()
	{  
		// A non-empty id is cached; after a failed lookup adId stays empty, so the next call tries
		// again.
		if(adId.length()>0) return adId;

		try
		{
			adId=AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity).getId();
		}
		catch(Exception ex)
		{
			Log.e("JCG", "AdvertisingIdClient.Info",ex);
		}
		return  adId;
	}

	public static boolean IsOnTv()
	{
		return runOnTv;
	}
	
	public static boolean IsBackgroundMusic()
	{
		AudioManager manager = (AudioManager)UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE );
		return manager.isMusicActive();
	}
	
	public static void	NotifyTv()
	{
		runOnTv=true;
	}

	public static String GetLang()
	{
		return lang;
	}

	public static String GetCountry()
	{
		return country;
	}

	public static String DataDir()
	{
		return dataDir;
	}

	public static void onCreate(final Bundle savedInstanceState)
	{
		if(firstTime)
		{
			dataDir=UnityPlayer.currentActivity.getApplicationInfo().dataDir;

			final Locale loc=Locale.getDefault();
			country=loc.getISO3Country();
			lang=loc.getISO3Language();
			deviceId = Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(),Settings.Secure.ANDROID_ID);

			// ANDROID_ID can be null, so a fixed string is used to keep DeviceId non-null.
			if(deviceId == null)deviceId="SOOMFAKE";



            // USER_LANDSCAPE only exists from API 18, so on older systems the orientation is left
            // unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                UnityPlayer.currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            }

	        SetScreenOnState(true);

            firstTime=false;
	        StartUpBootReceiver.Setup(UnityPlayer.currentActivity);
		}
	}

	public static void SetScreenOnState(boolean onState)
	{
		if(onState)
			UnityPlayer.currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			UnityPlayer.currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void SetScreenOnStateFalse()
	{
		// Window changes belong on the UI thread, so the change is posted there rather than made
		// on the caller's thread.
		UnityPlayer.currentActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				ProxyActivity.SetScreenOnState(false);
			}
		});
	}

	public static void onStart()
	{
		Proxy.SetVibra((Vibrator)UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE));

		isActive+=1;
	}

	public static void onStop()
	{
		AlarmService.AddNotification();

		isActive-=1;
	}
}
