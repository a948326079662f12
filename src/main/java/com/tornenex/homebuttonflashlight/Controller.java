/*
 * Switches the camera torch on and off and then spreads the result to vibration, the saved state,
 * a notification, the Actions listener and the home-screen widget. On Android M and later it uses
 * CameraManager torch mode on camera id list indexes 0 and/or 1, remembering each lit id so off()
 * can turn it off again. Earlier versions open camera 0, set torch flash mode and start the
 * preview. On or off is taken from the boolean under Settings.KEY_STATE in the default shared
 * preferences, read by the static isOn(). Errors from either path are caught and passed to
 * listener.onFlashError instead of thrown.
 */
package com.tornenex.homebuttonflashlight;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class Controller implements SharedPreferences.OnSharedPreferenceChangeListener {


    private final SharedPreferences.Editor prefsEditor;
    /**
     * Static so the static isOn() can read it. It is null until the first instance is constructed.
     */
    private static SharedPreferences prefs;


    private final Class activityClass;
    private static Class widgetClass;

    private CameraManager camManager;
    private Camera camera;
    /**
     * Ids lit through CameraManager. off() turns each one off and then empties the list.
     */
    private ArrayList<String> cameraIdsMarshmallow = new ArrayList<>();
    private ArrayList<Integer> cameraIds = new ArrayList<>();
    private final Context context;
    private Actions listener;

    public static final String NOTIFICATION_CHANNEL = "com.tornenex.homebuttonflashlight.notifications.channel";


    /**
     * Widget images loaded once per construction from the same "imageon" and "imageoff" keys the
     * activity reads.
     */
    private static Bitmap bitmapOn, bitmapOff;

    public Controller(Context context, Class activityClass, Class widgetClass, Actions listener) {
        this.context = context;
        this.activityClass = activityClass;
        Controller.widgetClass = widgetClass;
        this.listener = listener;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.registerOnSharedPreferenceChangeListener(this);
        prefsEditor = prefs.edit();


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

    /**
     * Vibrates with no delay and a 24 ms pulse, then saves the off state before notifying the
     * listener and the widget, so both already see isOn() false.
     */
    public void offSuccess(boolean needVibrate) {
        if (needVibrate) vibrate(new long[]{0, 24});
        set(false);
        notificationCancel();
        listener.onFlashOff();
        updateWidget(context);
    }

    /**
     * Mirrors offSuccess: saves true first, so the notification, listener and widget all see the
     * new state.
     */
    private void onSuccess(boolean needVibrate) {
        if (needVibrate) vibrate(new long[]{0, 24});
        set(true);
        notificationCreate(true);
        listener.onFlashOn();
        updateWidget(context);
    }

    private void set(boolean state) {
        prefsEditor.putBoolean(Settings.KEY_STATE, state);
        // commit() writes synchronously, so the next isOn() read returns the new value.
        prefsEditor.commit();
    }

    public void updateWidget(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget);
        if (isOn()) {
            remoteViews.setImageViewBitmap(R.id.widget_button, bitmapOn);
        } else {
            remoteViews.setImageViewBitmap(R.id.widget_button, bitmapOff);
        }

        // Targets MainActivity's nested Widget by its fixed class name rather than the widgetClass
        // field.
        ComponentName thisWidget = new ComponentName(context, "com.tornenex.homebuttonflashlight.MainActivity$Widget");
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(thisWidget, remoteViews);
    }

    public static boolean isOn() {
        // Defaults to false when no state has been saved yet.
        return prefs.getBoolean(Settings.KEY_STATE, false);
    }

    public void notificationCancel() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id the service posts under.
        notificationManager.cancel(Service.NOTIFICATION_ID);
    }

    public void notificationCreate(boolean lightOn) {
        NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves it unchanged, so repeating this on
            // every call does no harm.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, "Background Flashlight Service", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }

        // A tap sends "screenoffas" to the service, whose init toggles the flash, so tapping while
        // the light is on switches it off.
        Intent intent = new Intent(context, MainActivity.Service.class);
        intent.putExtra("screenoffas", true);
        intent.putExtra("foreground", true);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingIntent)
                .setContentTitle("Light is On")
                .setContentText("Touch to switch off")
                .setSmallIcon(lightOn ? R.drawable.ic_notification_on : R.drawable.ic_notification_off)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setColor(Color.WHITE);
        }


        // Posting under Service.NOTIFICATION_ID replaces any entry with that id instead of adding
        // a second one.
        notificationManager.notify(Service.NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    /**
     * Returns true and runs offSuccess when the torch calls succeed. On an exception it reports
     * through onFlashError, returns false and leaves the saved state unchanged.
     */
    public boolean off(boolean needVibrate) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (camManager != null) {
                    for (String s : cameraIdsMarshmallow)
                        camManager.setTorchMode(s, false);
                }
                // Emptying the list means a later on() starts from no remembered ids.
                cameraIdsMarshmallow.clear();

            } else {
                // The pre-M path stops and releases the camera that on() opened.
                camera.stopPreview();
                camera.release();
            }
            this.offSuccess(needVibrate);
            return true;
        } catch (Exception ex) {
            listener.onFlashError(ex.getMessage());
            return false;
        }

    }

    /**
     * The two flags select camera id list indexes 0 and 1. A list shorter than needed throws, and
     * the catch turns that into an error report and false, skipping onSuccess.
     */
    public boolean on(boolean needFirstCamera, boolean needSecondCamera, boolean needVibrate) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

                if (camManager != null) {
                    if (needFirstCamera) {
                        String firstCamera = camManager.getCameraIdList()[0];
                        if (firstCamera != null) {
                            camManager.setTorchMode(firstCamera, true);
                            cameraIdsMarshmallow.add(firstCamera);
                        }
                    }

                    if (needSecondCamera) {
                        String secondCamera = camManager.getCameraIdList()[1];
                        if (secondCamera != null) {
                            camManager.setTorchMode(secondCamera, true);
                            cameraIdsMarshmallow.add(secondCamera);
                        }
                    }
                }

            } else {
                // Camera 0 stays open with its preview running while the light is on, and off()
                // releases it.
                camera = Camera.open(0);
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                camera.startPreview();
            }
            this.onSuccess(needVibrate);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFlashError(e.getMessage());
            return false;
        }

    }

    /**
     * Decides from the saved state, not the hardware. For example, if isOn() is true,
     * off(needVibrate) runs and both camera flags are ignored.
     */
    public void switchFlash(boolean needFirstCamera, boolean needSecondCamera, boolean needVibrate) {
        if (isOn()) {
            off(needVibrate);
            return;
        }
        on(needFirstCamera, needSecondCamera, needVibrate);
    }

    public void vibrate(long[] pattern) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // The "vibro" preference defaults to true. A repeat index of -1 plays the pattern once.
        boolean needVibro = prefs.getBoolean("vibro", true);

        if (needVibro) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                vibrator.vibrate(pattern, -1);
            }
        }
    }


    public void onDestroy() {

    }


    /**
     * Implemented by Service and Activity. The service forwards each event to its attached
     * activity.
     */
    public static interface Actions {
        public void onFlashOn();

        public void onFlashOff();

        public void onFlashError(String errorMessage);
    }
}
