package org.syvivia.donotsleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.service.quicksettings.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The quick-settings tile, which only pro users may use. */
@RunWith(RobolectricTestRunner.class)
public class WakeTileServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withoutProAClickOnlyShowsToast() {
        WakeTileService tile = Robolectric.buildService(WakeTileService.class).create().get();
        tile.onClick();
        assertEquals(app.getString(R.string.tile_pro), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withProAClickTogglesWakeServiceAndTheTileShowsItsState() {
        PackageInfo pro = new PackageInfo();
        pro.packageName = "org.syvivia.donotsleeppro";
        shadowOf(app.getPackageManager()).installPackage(pro);
        WakeTileService tile = Robolectric.buildService(WakeTileService.class).create().get();

        tile.onClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WakeService.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, WakeService.class);
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        tile.onClick();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(WakeService.class.getName(), app.getPackageManager().resolveService(stopped, 0).serviceInfo.name);
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
    }
}
