package com.tornenex.homebuttonflashlight;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

/**
 * Home-screen widget. A subclass must set receiverClass before onUpdate runs. The button shows the
 * stored state, and a tap is broadcast to receiverClass.
 */
public class Widget extends AppWidgetProvider {

	protected Class receiverClass;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		// Controller.isOn needs a Controller to have been built, so the state is read here.
		boolean on = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Settings.KEY_STATE, false);
		remoteViews.setImageViewResource(R.id.widget_button, on ? R.drawable.on : R.drawable.off);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, receiverClass), 0);
		remoteViews.setOnClickPendingIntent(R.id.widget_button, pendingIntent);

		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}
}
