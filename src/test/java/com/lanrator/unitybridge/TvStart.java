package com.lanrator.unitybridge;

import android.content.Intent;

import com.lanrator.notifications.AlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android launches TvBridge from the TV launcher, then the game's scripts read what
 * ProxyActivity reports. Run it with: mvn -B test -Dtest=TvStart
 */
@RunWith(RobolectricTestRunner.class)
public class TvStart {
    @Test
    public void launchFromTvLauncher() {
        Host.launch(TvBridge.class, Intent.CATEGORY_LEANBACK_LAUNCHER);
        System.out.println("IsOnTv: " + ProxyActivity.IsOnTv());
        System.out.println("GetLang: " + ProxyActivity.GetLang());
        System.out.println("GetCountry: " + ProxyActivity.GetCountry());
        System.out.println("DataDir: " + ProxyActivity.DataDir());
        System.out.println("DeviceId: " + ProxyActivity.DeviceId());
        System.out.println("AdvertisingId: " + ProxyActivity.AdvertisingId());
        System.out.println("GetGlobalTime: " + AlarmService.GetGlobalTime());
    }
}
