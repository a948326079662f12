package com.tornenex.homebuttonflashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

/**
 * Gets the widget's taps. A subclass must set its class fields before onReceive runs. The tap
 * starts serviceClass with "switch", which toggles the light in Service.init.
 */
public class WidgetReceiver extends BroadcastReceiver {

	protected Class activityClass;
	protected Class serviceClass;
	protected Class widgetClass;

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, serviceClass);
		service.putExtra("switch", true);
		service.putExtra("foreground", true);
		// From API 26 a receiver in the background may not start a plain service.
		ContextCompat.startForegroundService(context, service);
	}
}
