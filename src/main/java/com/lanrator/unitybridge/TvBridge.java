/*
 * Marks the session as running on a TV once the Unity native activity has been created.
 */
package com.lanrator.unitybridge;

import android.os.Bundle;

import com.prime31.UnityPlayerNativeActivity;

public class TvBridge extends UnityPlayerNativeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ProxyActivity.NotifyTv();

	}
}
