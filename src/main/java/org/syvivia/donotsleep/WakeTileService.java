/*
 * Runs a Quick Settings tile that starts and stops WakeService, but only when the separate pro
 * package is installed; otherwise a click just shows a toast. Tile state is never stored: every
 * callback checks the running services and sets the tile from that. onClick flips the service and
 * the tile together.
 */
package org.syvivia.donotsleep;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

@TargetApi(Build.VERSION_CODES.N)
public class WakeTileService extends TileService {

    private final static boolean DEBUG=false;
    private final static String TAG="GPSConnected"+WakeTileService.class.getSimpleName();

    @Override
    public void onClick()
    {
        super.onClick();
        // Without the pro package the click does nothing else and the tile state is left
        // untouched.
        if (!checkIfHasProVersion())
        {
            Toast.makeText(getApplicationContext(), R.string.tile_pro, Toast.LENGTH_LONG).show();
            return;
        }
        final Tile t=getQsTile();

        // The tile is marked active right after startService returns, without waiting for the
        // service to actually run.
        if(!isMyServiceRunning()){
            Intent intent=new Intent(WakeService.class.getName()).setPackage(getPackageName());
            startService(intent);
            t.setState(Tile.STATE_ACTIVE);
        }
        else{
            Intent intent=new Intent(WakeService.class.getName()).setPackage(getPackageName());
            stopService(intent);
            t.setState(Tile.STATE_INACTIVE);
        }
        t.updateTile();
    }

    @Override
    public void onTileAdded()
    {
        super.onTileAdded();

    }

    /**
     * The user has removed this tile.
     */
    @Override
    public void onTileRemoved()
    {
        super.onTileRemoved();
    }

    @Override
    public void onStartListening()
    {
        super.onStartListening();
        // The tile is resynced whenever the panel opens, so changes made outside the tile are
        // shown here.
        final Tile t=getQsTile();
        if(isMyServiceRunning()){
            t.setState(Tile.STATE_ACTIVE);
        }
        else{
            t.setState(Tile.STATE_INACTIVE);
        }
        t.updateTile();
    }


    @Override
    public void onStopListening()
    {
        super.onStopListening();
        final Tile t=getQsTile();

        if(isMyServiceRunning()){
            t.setState(Tile.STATE_ACTIVE);
        }
        else{
            t.setState(Tile.STATE_INACTIVE);
        }
        t.updateTile();
    }

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no limit on how many running services are returned for the scan.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // The match uses a hard-coded class name, so moving or renaming WakeService makes this
            // always return false.
            if ("org.syvivia.donotsleep.WakeService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private boolean checkIfHasProVersion()
    {

        ApplicationInfo info = null;
        try
        {
            // When the package is absent, getApplicationInfo throws NameNotFoundException; the
            // catch leaves info null, which means no pro version.
            info = getPackageManager().getApplicationInfo("org.syvivia.donotsleeppro", 0);
        }
        catch (Exception e)
        {
            // pro package not installed
        }
        if (info != null)
            return true;
        return false;

    }
}
