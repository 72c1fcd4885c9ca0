/*
 * Checks the quick-settings tile: without the pro package a click only shows a toast and starts
 * nothing. With pro, each click starts or stops WakeService depending on whether ActivityManager
 * reports it running, and the tile's state follows.
 */
package org.syvivia.donotsleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.service.quicksettings.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The quick-settings tile, which only pro users may use. */
@RunWith(RobolectricTestRunner.class)
public class WakeTileServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withoutProAClickOnlyShowsToast() {
        WakeTileService tile = Robolectric.buildService(WakeTileService.class).create().get();
        // No pro package is installed here, so the click must stop at the toast.
        tile.onClick();
        assertEquals(app.getString(R.string.tile_pro), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withProAClickTogglesWakeServiceAndTheTileShowsItsState() {
        MainTest.installPro();
        WakeTileService tile = Robolectric.buildService(WakeTileService.class).create().get();

        tile.onClick();
        WakeServiceTest.assertReachesWakeService(shadowOf(app).getNextStartedService());
        // Right after the click the tile shows active, although nothing reports the service as
        // running yet.
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        // Now reported as running, so the next click stops the service instead of starting it.
        MainTest.setServiceRunning();
        tile.onClick();
        WakeServiceTest.assertReachesWakeService(shadowOf(app).getNextStoppedService());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        // onStartListening reads the running state again; the service list still holds
        // WakeService, so the tile goes back to active.
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
    }
}
