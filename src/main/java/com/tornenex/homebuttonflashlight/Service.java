/*
 * Owns the Controller and handles the intent extras that switch, start or foreground the light;
 * both binds and start commands pass through init(). It relays Controller.Actions events to an
 * attached activity, shows a toast for errors when none is attached, and leaves the foreground
 * when the light goes off. While it runs, a one-second timer takes a short partial wake lock
 * whenever the saved state is on. Subclasses must set activityClass and widgetClass before onBind
 * or onStartCommand runs.
 */
package com.tornenex.homebuttonflashlight;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class Service extends android.app.Service implements Controller.Actions{

	public static final String NOTIFICATION_CHANNEL="com.tornenex.homebuttonflashlight.notifications.channel";
	public static final String NOTIFICATION_TURN_OFF = "turn_off";
	public static final int NOTIFICATION_ID =  1;

	private final IBinder binder = new LocalBinder();
	protected Controller controller;

	private Controller.Actions activityCallback;

	private static SharedPreferences prefs;

	protected Class activityClass;
	protected Class widgetClass;

	private boolean foreground;

	private Timer timer;


	/**
	 * In-process binder that hands out this service instance, and the activity casts to it on
	 * connect.
	 */
	public class LocalBinder extends Binder {
		Service getService() {
			return Service.this;
		}
	}

	/**
	 * Registered at most once and unregistered in onDestroy.
	 */
	ScreenActionReceiver screenactionreceiver;

	public Service() {
		super();
	}

	/**
	 * Uses the same channel and tap intent as Controller.notificationCreate, so tapping the
	 * foreground notification toggles the flash.
	 */
	private Notification getNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, "Background Flashlight Service", NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
		}

		Intent intent = new Intent(this, MainActivity.Service.class);
		intent.putExtra("screenoffas", true);
		intent.putExtra("foreground", true);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setPriority(NotificationCompat.PRIORITY_LOW)
				.setContentIntent(pendingIntent)
				.setContentTitle("Flashlight is On!")
				.setContentText("Touch to switch off")
				.setSmallIcon(R.drawable.ic_notification_on)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			builder.setColor(Color.WHITE);
		}

		return builder.build();
	}

	/**
	 * Creates the Controller once and reuses it. A null intent, as from getController, skips the
	 * extras and only resets the timer and receiver setup.
	 */
	private void init(Intent intent) {
		if (controller == null)
			controller = new Controller(this, this.activityClass,this.widgetClass, this);
		if (intent != null) {
			// "switch" and "screenoffas" each toggle, so an intent carrying both toggles twice and
			// ends where it began.
			if (intent.getBooleanExtra("switch", false)) {
				controller.switchFlash(true, false, true);
			}

			if (intent.getBooleanExtra("screenoffas", false)) {
				controller.switchFlash(true, false, true);
			}

			if (intent.getBooleanExtra("start", false)) {
				if (!controller.isOn())
					controller.on(true, false, true);
			}

			// Handled after the other extras, so it sees the state they produced.
			if (intent.getBooleanExtra("foreground", false)) {
				if (controller.isOn()) {
					myStartForeground();
				} else {
					// When the light is off, the service enters and leaves the foreground at once,
					// and leaving also calls stopSelf.
					myStartForeground();
					myStopForeground();
				}
			}
		}

		PowerManager.WakeLock wakeLock =  ((PowerManager) getSystemService(Context.POWER_SERVICE))
	    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FlashLight::WakeLock");

		// Each init replaces the timer, so repeated intents do not stack tick tasks.
		if (timer != null) timer.cancel();

		timer = new Timer();

		// Keep the CPU awake for another second while the light is on
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				if (controller.isOn()) {
					// A one-second timeout renewed every second keeps the CPU awake without a gap
					// while the light is on. When it is off, the ticks still run but take no lock.
					wakeLock.acquire(1000);
				}
			}
		};

		timer.scheduleAtFixedRate(timerTask, 0, 1000);


		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean screenListen =prefs.getBoolean("screenlisten",false);
		// The receiver is registered only when "screenlisten" is false, its default, and none is
		// registered yet.
		if ((screenListen == false) && (screenactionreceiver == null)) {
			screenactionreceiver = new ScreenActionReceiver();
			IntentFilter filter = screenactionreceiver.getFilter();
			registerReceiver(screenactionreceiver, filter);
		}

	}



	private void myStartForeground() {
		startForeground(NOTIFICATION_ID, getNotification());
		// Tracks the foreground state so onFlashOff leaves it only when it was entered.
		foreground = true;
	}

	private void myStopForeground() {
		stopForeground(true);
		foreground = false;
		// stopSelf ends the started state, while a bound service stays alive until all clients
		// unbind.
		stopSelf();
	}

	private void updateActivityCallback() {
		if (controller.isOn())
			activityCallback.onFlashOn();
		else
			activityCallback.onFlashOff();
	}

	/**
	 * Replaces any earlier callback and immediately reports the current state.
	 */
	public void addActivityCallback(Controller.Actions activityCallback) {
		this.activityCallback = activityCallback;
		updateActivityCallback();
	}

	public Controller getController() {
		// Ensures the controller exists, and as a side effect restarts the wake-lock timer.
		init(null);
		return controller;
	}


	@Override
	public IBinder onBind(Intent intent) {

		if (this.activityClass == null || this.widgetClass == null)
			throw new IllegalArgumentException("Please configure FlashService!");

		init(intent);
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (controller != null) controller.onDestroy();

		// Stops the wake-lock ticks and the screen receiver when the service ends.
		if (timer!= null)  timer.cancel();

		if (screenactionreceiver != null)
			 unregisterReceiver(screenactionreceiver);


	}

	@Override
	public void onFlashError(String errorMessage) {
		// Falls back to a toast when no activity is attached.
		if (activityCallback != null)
			activityCallback.onFlashError(errorMessage);
		else
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onFlashOff() {
		if (activityCallback != null)
			activityCallback.onFlashOff();
		if (foreground) myStopForeground();
	}

	@Override
	public void onFlashOn() {
		if (activityCallback != null)
			activityCallback.onFlashOn();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (this.activityClass == null || this.widgetClass == null)
			throw new IllegalArgumentException("Please configure FlashService!");

		init(intent);
		// The system does not recreate the service after killing it unless new intents are
		// pending.
		return Service.START_NOT_STICKY;
	}
}
