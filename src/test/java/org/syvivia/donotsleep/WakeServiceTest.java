/*
 * Checks the path from Main's Start and Stop buttons to WakeService. The intent Start sends must
 * resolve through the manifest to WakeService, which then holds a screen-bright wake lock and runs
 * in the foreground with a notification. setUp builds a fresh Main with the static
 * alternativeMethod cleared, and tearDown destroys it. Services are built by hand from the
 * captured intent, so create, startCommand and destroy drive their lives. The last test raises the
 * screen-off timeout, saves the user's value and writes it back on destroy, including after a
 * restart with a null intent.
 */
package org.syvivia.donotsleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.provider.Settings;

import com.facebook.ads.internal.dynamicloading.DynamicLoaderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** Start and Stop in Main, and WakeService as the manifest joins them. */
@RunWith(RobolectricTestRunner.class)
public class WakeServiceTest {

    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void setUp() {
        DynamicLoaderFactory.setFallbackMode(true);
        // Cleared so that a value left by another test class doesn't make Start send true.
        ReflectionHelpers.setStaticField(Main.class, "alternativeMethod", false);
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** The app reaches WakeService only by its action: the manifest must resolve it. */
    static void assertReachesWakeService(Intent intent) {
        // resolveService returns null when nothing matches, so an unresolved action fails here
        // with a NullPointerException rather than a failed assertion.
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        assertEquals(WakeService.class.getName(), resolved.serviceInfo.name);
    }

    /** Clicks Start and runs the service that the sent intent resolves to. */
    private ServiceController<WakeService> clickStart() {
        main.findViewById(R.id.start).performClick();
        Intent intent = shadowOf(main.getApplication()).getNextStartedService();
        assertReachesWakeService(intent);
        // Flags 0 and startId 1, as for a first start.
        return Robolectric.buildService(WakeService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void startClickRunsWakeServiceInForeground() {
        ServiceController<WakeService> service = clickStart();
        Intent sent = service.getIntent();
        assertEquals("org.syvivia.donotsleep.WakeService", sent.getAction());
        assertEquals(main.getPackageName(), sent.getPackage());
        assertFalse(sent.getBooleanExtra("alternativeMethod", true));
        assertFalse(main.findViewById(R.id.start).isEnabled());
        assertTrue(main.findViewById(R.id.stop).isEnabled());

        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // mFlags is read by reflection and masked to its level bits, since other flag bits may
        // also be set.
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                (int) ReflectionHelpers.getField(lock, "mFlags") & PowerManager.WAKE_LOCK_LEVEL_MASK);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(R.drawable.ic_stat_name, notification.getSmallIcon().getResId());
        assertEquals(main.getString(R.string.content_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(main.getString(R.string.content_text), notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(main.getColor(R.color.colorPrimary), notification.color);
        service.destroy();
    }

    @Test
    public void stopClickStopsWakeServiceAndDestroyReleasesLock() {
        ContentResolver resolver = main.getContentResolver();
        // A known 30000 ms timeout lets the last check show the service left it alone.
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        ServiceController<WakeService> service = clickStart();
        main.findViewById(R.id.stop).performClick();
        assertReachesWakeService(shadowOf(main.getApplication()).getNextStoppedService());
        assertTrue(main.findViewById(R.id.start).isEnabled());
        assertFalse(main.findViewById(R.id.stop).isEnabled());
        // Robolectric only records the stop, so onDestroy is run here to check that the lock is
        // released.
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Without the alternative method the timeout is left alone.
        assertEquals(30000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 0));
    }

    @Test
    public void notificationOpensMainAndItsStopActionStopsTheService() {
        ServiceController<WakeService> service = clickStart();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        ShadowPendingIntent open = shadowOf(notification.contentIntent);
        assertTrue(open.isActivityIntent());
        assertEquals(Main.class.getName(), open.getSavedIntent().getComponent().getClassName());
        // The first action carries a service intent; passing its saved intent back with startId 2
        // must make the service stop itself.
        ShadowPendingIntent stop = shadowOf(notification.actions[0].actionIntent);
        assertTrue(stop.isServiceIntent());
        service.get().onStartCommand(stop.getSavedIntent(), 0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void alternativeMethodRaisesTimeoutAndRestoresItAfterRestartsButNotWithoutPermission() {
        ContentResolver resolver = main.getContentResolver();
        // Traced: 30000 becomes Integer.MAX_VALUE on start, 30000 is saved, and destroy writes
        // 30000 back.
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        Intent intent = new Intent(WakeService.class.getName()).setPackage(main.getPackageName())
                .putExtra("alternativeMethod", true);
        ServiceController<WakeService> service = Robolectric.buildService(WakeService.class, intent).create().startCommand(0, 1);
        assertEquals(Integer.MAX_VALUE, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 0));
        SharedPreferences pref = main.getSharedPreferences(main.getPackageName(), Context.MODE_PRIVATE);
        assertEquals(30000, pref.getInt("SCREEN_OFF_TIMEOUT", 0));
        // A second start while it runs keeps the user's timeout as the one saved.
        service.startCommand(0, 2);
        assertEquals(30000, pref.getInt("SCREEN_OFF_TIMEOUT", 0));
        service.destroy();
        assertEquals(30000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 0));

        // Started and never destroyed, so the timeout stays raised, as if the process had died.
        Robolectric.buildService(WakeService.class, intent).create().startCommand(0, 1);
        // The process dies with the timeout raised, and the system restarts the service with no intent.
        ServiceController<WakeService> restarted = Robolectric.buildService(WakeService.class).create();
        // A new service given a null intent still finds the raised value and the saved 30000, and
        // its destroy writes the 30000 back.
        restarted.get().onStartCommand(null, 0, 1);
        restarted.destroy();
        assertEquals(30000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 0));

        // With write-settings refused, a start and destroy can't raise the timeout, so it stays at
        // 30000.
        MainTest.allowWriteSettings(false);
        Robolectric.buildService(WakeService.class, intent).create().startCommand(0, 1).destroy();
        assertEquals(30000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 0));
    }
}
