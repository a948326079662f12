/*
 * Binds to the service class stored in serviceClass, takes that service's Controller once
 * connected, and drives the flash from a single image button. The button picture follows the on
 * and off reports that come back through Controller.Actions. On create, the "auto" and saved-state
 * preferences decide whether the bind should also switch the light on. On Android O and later the
 * bind happens only when that start is needed, while earlier versions always bind. When the light
 * goes off while bound, or after a start request, the screen unbinds and closes, so each launch
 * works as a one-shot toggle.
 */
package com.tornenex.homebuttonflashlight;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

public class Activity extends AppCompatActivity implements Controller.Actions {

	/**
	 * Passed to switchFlash as the first and second camera choices. True and false light only the
	 * camera at index 0 of the id list.
	 */
	private boolean back = true;
	private boolean front = false;

	/**
	 * A subclass must assign this before calling super.onCreate, or onCreate throws.
	 */
	protected Class serviceClass;

	/**
	 * Static, so onFlashOn and onFlashOff redraw whichever button the most recently created
	 * instance looked up.
	 */
	public static ImageView btn;

	private boolean isBound = false;
	/**
	 * Records whether the last bind asked the service to switch the light on. onFlashOff reads it
	 * to decide whether an off report should close the screen.
	 */
	private boolean needStart;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Static because the static UpdateBitmapsfromPrefs reads it, so onCreate must assign it before
	 * that method runs.
	 */
	private static SharedPreferences prefs;
	public static Bitmap bitmapOn, bitmapOff;
	private Controller controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (serviceClass == null) throw new IllegalArgumentException("Please configure FlashActivity!");

		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(Activity.this);
		prefsEditor = prefs.edit();


		// True when "auto" is unset or true, or when the light was last saved as on. For example,
		// auto false with state true still gives true.
		boolean needStartService = prefs.getBoolean("auto",true) || prefs.getBoolean(Settings.KEY_STATE,false);
		// On O and later, when no start is needed, nothing is bound yet, and the first button tap
		// binds with a start request instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (needStartService) myBindService(true);
		} else myBindService(needStartService);


		// Must come after prefs is assigned above, because the bitmap loader reads the static
		// prefs.
		UpdateBitmapsfromPrefs(Activity.this);

		setContentView(R.layout.activity_flashlight);

		btn = findViewById(R.id.btn);
		btn.setOnClickListener(new Activity.OnButtonClickListener());
		btn.setImageBitmap(bitmapOff);


		// Force the overflow menu to show even on devices with a hardware menu key
		try{
			ViewConfiguration config = ViewConfiguration.get(this);
			// Reads a private framework field by reflection, and any failure is only printed.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null){
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		myUnbindService();
	}

	private void myBindService(boolean needStart) {
		// Returns early once onServiceConnected has marked the connection.
		if (isBound) return;
		this.needStart = needStart;

		Intent intent = new Intent(this, serviceClass);
		// The service reads these extras during init. "start" switches the light on if it is off,
		// and "foreground" enters the foreground state only while the light is on.
		intent.putExtra("foreground", true);
		intent.putExtra("start", needStart);
		bindService(intent, connection, BIND_AUTO_CREATE);
	}

	private void myUnbindService() {
		if (!isBound) return;

		// Switches the torch off without vibration before unbinding, so the light does not outlive
		// the screen.
		if (controller.isOn()) controller.off(false);
		unbindService(connection);
		isBound = false;
	}

	/**
	 * On connect, caches the service's Controller and registers this activity. Registration
	 * reports the current state at once.
	 */
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Service service = ((Service.LocalBinder) binder).getService();
			controller = service.getController();
			service.addActivityCallback(Activity.this);
			// Set only after registering, so an immediate off report from a bind without a start
			// still sees isBound false and keeps the screen open.
			isBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			isBound = false;
		}
	};

	@Override
	public void onFlashOn() {
		btn.setImageBitmap(bitmapOn);
	}

	@Override
	public void onFlashOff() {
		btn.setImageBitmap(bitmapOff);
		// Registering without a start reports the off state; only that keeps the screen open.
		if (!isBound && !needStart) return;
		// Reached when the light goes off while bound or after a start request, and the screen
		// closes.
		myUnbindService();
		finish();
	}

	@Override
	public void onFlashError(String errorMessage) {

	}

	private class OnButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// The first tap on O and later binds with start=true, so the service turns the
				// light on during the bind instead of through a toggle.
				if (!isBound) {
					myBindService(true);
					return;
				}
			}
			// Toggles according to the saved state, using the back and front choices as camera
			// indexes 0 and 1.
			controller.switchFlash(back, front, true);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (isBound) {
			// Runs after super finishes the screen, turning the light off with vibration.
			controller.off(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first avoids duplicate items. Ids 2 and 1 are matched in onOptionsItemSelected.
		menu.clear();
		MenuItem menuSettings = menu.add(0, 2, 0, "Settings");
		menuSettings.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		MenuItem menuItem = menu.add(0, 1, 0, "About");
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Stays empty when the package lookup fails, so the dialog shows "v." with no number.
		String versionName = "";
		if (id == 1) {
			try {
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(Html.fromHtml("About Home Button Flashlight"));
			alert.setMessage("");
			alert.setPositiveButton("OK", null);
			alert.setIcon(R.drawable.on);
			AlertDialog dialog = alert.show();
			// Looked up only after show(), because the dialog's views exist only then, and then
			// filled and restyled.
			TextView messageText = dialog.findViewById(android.R.id.message);

			messageText.setGravity(Gravity.CENTER);
			messageText.setText(Html.fromHtml("Home Button Flashlight v." + versionName + " \u00a9 Alex Example, please send us any comments, feedback or suggestions."));
			messageText.setTextSize(14);

			messageText.setMovementMethod(LinkMovementMethod.getInstance());
			messageText.setLinkTextColor(getResources().getColor(R.color.base_color_black));

			dialog.show();
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.base_color_black));
		}
		if (id == 2) {
			startActivity(new Intent(this, Settings.class));
		}
		// The home (up) item closes the screen.
		if (id == android.R.id.home) {
			finish();
		}
		// Every item is reported as handled, including unknown ids.
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * A stored "imageon" or "imageoff" path is decoded from that file, and the bundled drawable is
	 * used otherwise. Requires prefs to have been assigned by onCreate.
	 */
	public static void UpdateBitmapsfromPrefs(Context context) {

		if (prefs.getString("imageon", null) != null) {
			bitmapOn = BitmapFactory.decodeFile(prefs.getString("imageon", null));
		} else {
			bitmapOn = BitmapFactory.decodeResource(context.getResources(), R.drawable.on);
		}

		if (prefs.getString("imageoff", null) != null) {
			bitmapOff = BitmapFactory.decodeFile(prefs.getString("imageoff", null));
		} else {
			bitmapOff = BitmapFactory.decodeResource(context.getResources(), R.drawable.off);
		}

	}

}
