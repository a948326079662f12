package com.tornenex.homebuttonflashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.ContextCompat;

/**
 * Registered by Service while "screenlisten" is off. Turning the screen off sends the service the
 * same intent as the notification's tap, which switches the light.
 */
public class ScreenActionReceiver extends BroadcastReceiver {

	public IntentFilter getFilter() {
		return new IntentFilter(Intent.ACTION_SCREEN_OFF);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, MainActivity.Service.class);
		service.putExtra("screenoffas", true);
		service.putExtra("foreground", true);
		ContextCompat.startForegroundService(context, service);
	}
}
