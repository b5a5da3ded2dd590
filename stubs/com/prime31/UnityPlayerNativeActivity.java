// Stand-in for the prime31 plug-in's activity that the game launches (it runs Unity's player, not
// rebuilt here): it only makes itself the current activity and hands its lifecycle to ProxyActivity.
package com.prime31;

import android.app.Activity;
import android.os.Bundle;

import com.lanrator.unitybridge.ProxyActivity;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerNativeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        ProxyActivity.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ProxyActivity.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ProxyActivity.onStop();
    }
}
