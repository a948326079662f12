/*
 * Fixes which concrete activity, service, widget and widget receiver classes the generic base
 * classes use. Each override assigns these into inherited fields just before delegating to the
 * base entry point. The base activity and service throw when their fields are left unset.
 */
package com.tornenex.homebuttonflashlight;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class MainActivity extends Activity {

	private static Class configActivityClass = MainActivity.class;
	private static Class configServiceClass = Service.class;
	private static Class configWidgetClass = Widget.class;
	private static Class configWidgetReceiverClass = WidgetReceiver.class;

	public static class Widget extends com.tornenex.homebuttonflashlight.Widget {
		@Override
		public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
			// Assigned on every update before delegating.
			receiverClass=MainActivity.configWidgetReceiverClass;
			super.onUpdate(context, appWidgetManager, appWidgetIds);
		}
	}

	public static class Service extends com.tornenex.homebuttonflashlight.Service {
		public Service() {
			super();
		}

		@Override
		public IBinder onBind(Intent intent) {
			// Both onBind and onStartCommand assign the classes, since either can run first and
			// the base checks them before init.
			this.activityClass = MainActivity.configActivityClass;
			this.widgetClass = MainActivity.configWidgetClass;
			return super.onBind(intent);
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			this.activityClass = MainActivity.configActivityClass;
			this.widgetClass = MainActivity.configWidgetClass;
			return super.onStartCommand(intent, flags, startId);
		}
	}

	public static class WidgetReceiver extends com.tornenex.homebuttonflashlight.WidgetReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Assigned on every broadcast before the base receiver handles it.
			activityClass = MainActivity.configActivityClass;
			serviceClass = MainActivity.configServiceClass;
			widgetClass = MainActivity.configWidgetClass;
			super.onReceive(context, intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be assigned before super.onCreate, which throws when serviceClass is null.
		serviceClass = configServiceClass;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void finish() {
		// finishAndRemoveTask also removes the task from the recent-apps list.
		super.finishAndRemoveTask();
	}
}
