/*
 * Keeps the screen on for as long as the service exists: onCreate takes a bright-screen wake lock
 * and runs in the foreground with an ongoing notification, and onDestroy releases the lock. With
 * the alternative method and write-settings permission, onStartCommand also saves the user's
 * screen-off timeout and raises it to Integer.MAX_VALUE, and onDestroy writes the saved value
 * back. The saved timeout and the raised flag sit in the package-named preferences, which Main's
 * reset-timeout item also reads. The notification's stop action reaches onStartCommand, whose
 * stopSelf leads to onDestroy.
 */
package org.syvivia.donotsleep;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class WakeService extends Service {

    private static final String TAG = "DoNotSleep" + WakeService.class.getSimpleName();
    private boolean DEBUG = true;
    private PowerManager pm;
    private PowerManager.WakeLock wl;
    private static final String TIMEOUT_PREF = "SCREEN_OFF_TIMEOUT";
    // True from raising the timeout until it is restored, across a restart of the process.
    private static final String RAISED_PREF = "TIMEOUT_RAISED";
    /**
     * Set by each onStartCommand and read in onDestroy to decide whether the timeout must be
     * restored.
     */
    private boolean alternativeMethod = false;

    @Override
    public void onCreate() {
        if (DEBUG) {
            Log.d(TAG, "Service creating");
        }
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Held for the whole life of the service, from here until onDestroy; the tag string only
        // labels the lock.
        wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
        wl.acquire();
        // The string resource ID doubles as the nonzero ID for the foreground notification.
        startForeground(R.string.service_running_content, doNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start carrying stop=true comes from the notification's action; it stops the service
        // without touching the timeout.
        if (intent != null && intent.getBooleanExtra("stop", false)) {
            stopSelf();
            return START_STICKY_COMPATIBILITY;
        }
        // The system restarts a sticky service with a null intent: the method then goes on if the
        // timeout is still raised. Without write-settings permission the timeout is left alone.
        SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        boolean raised = pref.getBoolean(RAISED_PREF, false);
        // Example: with a user timeout of 30000 ms, a first start with the extra true saves 30000,
        // marks it raised and writes Integer.MAX_VALUE. A later null-intent restart finds raised
        // true, keeps the saved 30000 and writes the maximum again.
        alternativeMethod = (intent != null ? intent.getBooleanExtra("alternativeMethod", false) : raised) && Settings.System.canWrite(this);

        // Saves the current timeout before overwriting it with Integer.MAX_VALUE. A start while it
        // is already raised saves nothing, so the saved value stays the user's own.
        if (alternativeMethod) {
            try {
                int currentTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
                if (!raised) {
                    pref.edit().putInt(TIMEOUT_PREF, currentTimeout).putBoolean(RAISED_PREF, true).apply();
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (DEBUG) {
            Log.d(TAG, "Service destroying");
        }
        wl.release();

        // Restores the timeout only when this instance raised it and permission is still granted;
        // a saved 0, meaning nothing was stored, is not written. Clearing the raised flag lets the
        // next start save a fresh value.
        if(alternativeMethod && Settings.System.canWrite(this)){
            SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            int timeout = pref.getInt(TIMEOUT_PREF, 0);
            if (timeout > 0) {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,timeout);
            }
            pref.edit().putBoolean(RAISED_PREF, false).apply();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * From API 26 a channel is required; it is created once with low importance and reused after
     * that, while older versions build the notification without one.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = notificationManager.getNotificationChannel("ServiceChannel");
            if (channel == null) {
                channel = new NotificationChannel("ServiceChannel", "Service", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Service background notification");
                notificationManager.createNotificationChannel(channel);
            }
            mBuilder = new NotificationCompat.Builder(getApplicationContext(), "ServiceChannel");
        } else {
            mBuilder = new NotificationCompat.Builder(getApplicationContext());
        }

        return mBuilder;
    }

    private Notification doNotification() {
        Intent intent = new Intent(getApplicationContext(), Main.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification brings Main back and clears any activities above it in its
        // task.
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

        NotificationCompat.Builder mBuilder = createNotificationBuilder();

        mBuilder.setSmallIcon(R.drawable.ic_stat_name);
        mBuilder.setContentTitle(getString(R.string.content_title));
        mBuilder.setContentText(getString(R.string.content_text));
        mBuilder.setTicker(getString(R.string.content_text));
        mBuilder.setOngoing(true);
        mBuilder.setContentIntent(pIntent);
        // The stop action is a service PendingIntent to this class with stop=true, so it arrives
        // through onStartCommand.
        mBuilder.addAction(android.R.drawable.ic_lock_power_off, getString(R.string.stop_service), PendingIntent.getService(getApplicationContext(), 0, new Intent(getApplicationContext(), WakeService.class).setPackage(getPackageName()).putExtra("stop", true), 0));

        // The accent colour is read with the themed getColor on API 23 and later, and with the
        // resources call on API 21 and 22.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                mBuilder.setColor(getColor(R.color.colorPrimary));
            }
            else{
                mBuilder.setColor(getResources().getColor(R.color.colorPrimary));
            }
        }

        return mBuilder.build();
    }
}
