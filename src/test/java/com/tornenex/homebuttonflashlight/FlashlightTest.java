/*
 * Robolectric tests for MainActivity, its Service, the widget and the screen-off receiver, all
 * checked against a shadowed camera "0" and the stored "state" preference. setUp builds the
 * service itself and hands its binder to bindService, so the screen and the test share one Service
 * instance. No host runs the service's lifecycle, so tests do it through bound() and started().
 * Each helper takes the next queued service intent, passes it to the service, then idles the main
 * looper so posted callbacks run. Assertions then read torch mode, notification, foreground state,
 * vibration and whether the screen is finishing.
 */
package com.tornenex.homebuttonflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FlashlightTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same default preferences that Settings, Widget and the service use, so tests can preset
	 * "auto", "vibro" and the other keys before opening.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private CameraManager cameras;
	private MainActivity.Service service;

	@Before
	public void setUp() {
		cameras = app.getSystemService(CameraManager.class);
		// A single camera with id "0"; torch() reads its torch mode, and the failing-torch test
		// removes it.
		shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
		// The host creates the service; Robolectric hands its binder to the screen's connection.
		service = Robolectric.buildService(MainActivity.Service.class).create().get();
		// The binder is read by reflection from the service's "binder" field, so a bindService
		// call from the screen connects to this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainActivity.Service.class),
				ReflectionHelpers.getField(service, "binder"));
	}

	@After
	public void tearDown() {
		// Destroys the service built in setUp, since no host does it between tests.
		service.onDestroy();
	}

	/** The host's part of bindService: onBind with the intent the screen bound with, then the connection. */
	private void bound() {
		service.onBind(shadowOf(app).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host's part of startService. */
	private void started() {
		// Each call consumes one queued intent, so a test that toggles twice must queue two
		// intents first.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MainActivity open() {
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).create();
		// Binds only if creating the screen queued a service intent; the auto-off test relies on
		// nothing being queued.
		if (shadowOf(app).peekNextStartedService() != null) bound();
		return screen.start().resume().visible().get();
	}

	private boolean torch() {
		return shadowOf(cameras).getTorchMode("0");
	}

	private boolean stored() {
		return prefs.getBoolean(Settings.KEY_STATE, false);
	}

	private Notification notification() {
		// Returns null once the service cancels its notification, which tapSwitchesOffAndCloses
		// checks.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Service.NOTIFICATION_ID);
	}

	private boolean vibrated() {
		// A recorded vibration pattern is taken as proof that the service vibrated.
		return shadowOf(app.getSystemService(Vibrator.class)).getPattern() != null;
	}

	@Test
	public void openingLightsTheTorchInTheForeground() throws InterruptedException {
		MainActivity screen = open();

		// The assist action must resolve to MainActivity.
		assertEquals(MainActivity.class.getName(),
				app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_ASSIST), 0).activityInfo.name);
		assertTrue(torch());
		assertTrue(stored());
		assertSame(Activity.bitmapOn, ((BitmapDrawable) Activity.btn.getDrawable()).getBitmap());
		assertEquals("Touch to switch off", notification().extras.getString(Notification.EXTRA_TEXT));
		assertFalse(shadowOf(service).isForegroundStopped());
		assertTrue(vibrated());
		assertFalse(screen.isFinishing());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// Polls up to 200 times at 10 ms, about two seconds, because the wake lock may not be held
		// yet when open() returns.
		for (int i = 0; i < 200 && !wakeLock.isHeld(); i++) Thread.sleep(10);
		assertTrue(wakeLock.isHeld());
	}

	@Test
	public void tapSwitchesOffAndCloses() {
		MainActivity screen = open();

		Activity.btn.performClick();

		assertFalse(torch());
		assertFalse(stored());
		assertNull(notification());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertSame(Activity.bitmapOff, ((BitmapDrawable) Activity.btn.getDrawable()).getBitmap());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void withAutoOffTheScreenOpensUnboundAndATapLights() {
		prefs.edit().putBoolean("auto", false).commit();
		MainActivity screen = open();
		assertFalse(stored());

		Activity.btn.performClick();
		// With auto off, the tap starts the service with "start" instead of binding at open;
		// bound() then delivers that intent.
		assertTrue(shadowOf(app).peekNextStartedService().getBooleanExtra("start", false));
		bound();

		assertTrue(torch());
		assertTrue(stored());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void belowApi26WithAutoOffTheScreenOpensBoundAndATapLights() {
		// With SDK_INT forced to 25, the screen binds at open, so the tap lights the torch without
		// a call to bound().
		ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 25);
		prefs.edit().putBoolean("auto", false).commit();
		MainActivity screen = open();
		assertFalse(screen.isFinishing());

		Activity.btn.performClick();

		assertTrue(torch());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void backSwitchesOff() {
		MainActivity screen = open();

		screen.onBackPressed();

		assertFalse(torch());
		assertFalse(stored());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aboutShowsTheVersion() {
		MainActivity screen = open();

		// Menu item 1 is About and item 2 is Settings, as the next test uses.
		shadowOf(screen).clickMenuItem(1);

		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertTrue(message.getText().toString().contains("v.1.0"));
	}

	@Test
	public void settingsSetWhatTheAppReads() {
		MainActivity screen = open();
		shadowOf(screen).clickMenuItem(2);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.class.getName(), intent.getComponent().getClassName());

		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
		// These are the keys the rest of the app reads.
		for (String key : new String[]{"auto", "vibro", "screenlisten", "imageon", "imageoff"})
			assertNotNull(settings.findPreference(key));
		((CheckBoxPreference) settings.findPreference("auto")).setChecked(false);
		// Off, and the next opening leaves it off.
		Activity.btn.performClick();

		// Unchecking "auto" wrote false to the shared preferences, so after the tap switched the
		// light off, a new screen must not relight it.
		open();
		assertFalse(torch());
	}

	@Test
	public void noVibrationWhileVibroIsOff() {
		prefs.edit().putBoolean("vibro", false).commit();

		open();

		assertTrue(torch());
		assertFalse(vibrated());
	}

	@Test
	public void customImageShowsOnTheButton() {
		String path = new File("src/main/res/drawable/ic_notification_on.png").getAbsolutePath();
		prefs.edit().putString("imageon", path).commit();

		open();

		// The custom on image is 48 pixels wide, while the default off bitmap stays 256, so only
		// "imageon" was replaced.
		assertEquals(48, ((BitmapDrawable) Activity.btn.getDrawable()).getBitmap().getWidth());
		assertEquals(256, Activity.bitmapOff.getWidth());
	}

	@Test
	public void notificationTapSwitchesOff() throws Exception {
		open();

		// The notification's intent queues a service start with "screenoffas", the same extra the
		// screen-off receiver sends.
		notification().contentIntent.send();
		Intent intent = shadowOf(app).peekNextStartedService();
		assertTrue(intent.getBooleanExtra("screenoffas", false));
		started();

		assertFalse(torch());
		assertFalse(stored());
	}

	@Test
	public void screenOffSwitchesTheLight() {
		open();

		// Reaches the ScreenActionReceiver registered while the screen was open; idling delivers
		// the broadcast.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(app).peekNextStartedService().getBooleanExtra("screenoffas", false));
		started();

		assertFalse(torch());
		assertFalse(stored());
	}

	@Test
	public void withScreenlistenNoScreenOffReceiver() {
		prefs.edit().putBoolean("screenlisten", true).commit();

		open();

		// With "screenlisten" on, nothing is registered for screen-off.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
	}

	@Test
	public void widgetTapsSwitchTheLight() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(MainActivity.Widget.class, R.layout.widget);
		ImageView button = widgets.getViewFor(id).findViewById(R.id.widget_button);
		// A fresh widget shows off because the stored state starts false.
		assertEquals(R.drawable.off, shadowOf(button.getDrawable()).getCreatedFromResId());

		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(app).peekNextStartedService().getBooleanExtra("switch", false));
		started();
		assertTrue(torch());
		// A second widget built after the first toggle reads the stored state and must show on.
		ImageView next = widgets.getViewFor(widgets.createWidget(MainActivity.Widget.class, R.layout.widget))
				.findViewById(R.id.widget_button);
		assertEquals(R.drawable.on, shadowOf(next.getDrawable()).getCreatedFromResId());

		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The second tap queued a new "switch" intent, and started() delivers it to turn the light
		// off.
		started();
		assertFalse(torch());
	}

	@Test
	public void failingTorchIsToastedAndLeavesTheState() {
		// Without a camera, switching the torch fails: a toast appears, the stored state stays
		// false and the screen finishes.
		shadowOf(cameras).removeCamera("0");

		MainActivity screen = open();

		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertFalse(stored());
		assertTrue(screen.isFinishing());
	}
}
