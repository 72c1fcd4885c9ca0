/*
 * Runs the single screen that starts and stops WakeService, keeps its two buttons in step with
 * whether that service is running, and hosts the menu, the ads and the nag dialogs. onCreate
 * restores the dark-mode and alternative-method choices from the activity's own preferences, sets
 * up the banner and interstitial ads only when the pro package is not installed, and counts
 * launches once per process. onStart resumes a once-a-second poll that onStop cancels. The
 * alternative-method flag travels from the menu, through the write-settings permission screen and
 * back via onStart, into the extra that startWakeService sends. Launch counts and the timeout
 * WakeService saves live in a second, package-named preferences file.
 */
package org.syvivia.donotsleep;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class Main extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "DoNotSleep" + Main.class.getSimpleName();
    /**
     * Static, so it outlives activity recreation such as a rotation or a night-mode change, and
     * the launch counter runs once per process rather than once per onCreate.
     */
    private static boolean doneOpenCounter = false;
    /**
     * Static copies of the saved forceDark and alternativeMethod choices; onCreate reloads them
     * from the activity's preferences, and the menu handlers write them back on each change.
     */
    private static boolean forceDark = false;
    private static boolean alternativeMethod = false;
    /**
     * Set only by the permission dialog's positive button just before the settings screen opens;
     * because it is static, it survives the activity being recreated while the user is away.
     */
    private static boolean askedAlternativeMethodPermissions = false;
    private AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * Carries the view poll, the delayed interstitial and the delayed night-mode change; onDestroy
     * clears every pending message on it.
     */
    private Handler handler;
    /**
     * Request code for the write-settings screen; the result is not read back through it, because
     * onStart checks canWrite instead.
     */
    private static final int CODE_WRITE_SETTINGS_PERMISSION = 111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        handler = new Handler();

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        // Applying the forced night mode here restores it on each creation; with the flag off, the
        // default mode is left as it is.
        forceDark = pref.getBoolean("forceDark", false);
        if (forceDark) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }

        alternativeMethod = pref.getBoolean("alternativeMethod", false);

        // Facebook Ads stuff
        if (!checkIfHasProVersion()) {
            AudienceNetworkAds.initialize(this);
        }

        View bannerLayout = findViewById(R.id.adViewLayout);
        if (!checkIfHasProVersion()) {
            bannerLayout.setVisibility(View.VISIBLE);

            // The banner size follows the orientation at creation: a 50 dp high banner in
            // landscape, a 250 dp rectangle in portrait.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {  //landscape
                adView = new AdView(this, "YOUR_BANNER_LANDSCAPE_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
            } else   //portrait
            {
                adView = new AdView(this, "YOUR_BANNER_PORTRAIT_PLACEMENT_ID", AdSize.RECTANGLE_HEIGHT_250);
            }

            LinearLayout adContainer = findViewById(R.id.banner_container);
            adContainer.addView(adView);
            adView.loadAd();
        } else {
            bannerLayout.setVisibility(View.GONE);
        }

        if (!checkIfHasProVersion()) {
            interstitialAd = new InterstitialAd(this, "YOUR_INTERSTITIAL_PLACEMENT_ID");
            // Only the dismiss callback acts: it loads the next ad so one is ready for the next
            // button press.
            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    interstitialAd.loadAd();
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                }

                @Override
                public void onAdLoaded(Ad ad) {
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });

            interstitialAd.loadAd();
        }

        View start = findViewById(R.id.start);
        start.setOnClickListener(this);
        View stop = findViewById(R.id.stop);
        stop.setOnClickListener(this);

        checkViews();

        // Example: opening the app and rotating creates the activity twice but updates the counter
        // once, because the static flag is already true on the second creation.
        if (!doneOpenCounter) {
            updateOpenCounter();
            doneOpenCounter = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The info dialog and the permission result are both tied to API 23, where
        // Settings.System.canWrite exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkInfoDialogs();

            // Set when the user left for the write-settings screen. The result is read here from
            // canWrite on return and saved, and the flag is cleared so later starts do not re-read it.
            if (askedAlternativeMethodPermissions) // Just asked, handling value returned
            {
                if (Settings.System.canWrite(this)) {
                    alternativeMethod = true;
                } else {
                    alternativeMethod = false;
                }

                askedAlternativeMethodPermissions = false;
                getPreferences(Context.MODE_PRIVATE).edit().putBoolean("alternativeMethod", alternativeMethod).apply();
            }
        }

        checkViews();

        // Starts the one-second poll so the buttons follow a service stopped from its notification
        // while this screen is visible; the checkViews call just above covers the first second.
        handler.postDelayed(checkViewsRunnable, 1000);
    }

    /**
     * Shows the alternative-method info dialog the first time this runs and stores the flag at
     * once, so the dialog does not appear again even if it was dismissed unread.
     */
    private void checkInfoDialogs() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        boolean infoAlternativeMethod = pref.getBoolean("infoAlternativeMethod", false);

        if (!infoAlternativeMethod) {
            Dialogs.infoAlternativeMethod(this);
            pref.edit().putBoolean("infoAlternativeMethod", true).apply();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops the poll while the screen is hidden; onStart posts it again.
        handler.removeCallbacks(checkViewsRunnable);
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        // A null token removes all pending callbacks, including a delayed interstitial or
        // night-mode change that has not run yet.
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The buttons flip immediately, before the service has actually started or stopped; the
        // one-second poll corrects them if the real state differs.
        switch (v.getId()) {
            case R.id.start: {
                startWakeService();
                break;
            }
            case R.id.stop: {
                stopWakeService();
                break;
            }
        }

        // 250 ms after each start or stop press, shows the interstitial if one is loaded and still
        // valid; otherwise it asks for a new one, so an invalidated ad is replaced rather than
        // shown.
        if (!checkIfHasProVersion()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Guards the case where onCreate skipped building the ad because the pro
                    // package was found at that time.
                    if (interstitialAd == null) return;
                    if (interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated()) {
                        interstitialAd.show();
                    } else {
                        interstitialAd.loadAd();
                    }
                }
            }, 250);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Remove-ads and buy-pro both show only without the pro package; selecting either one
        // opens the same store link.
        MenuItem removeAds = menu.findItem(R.id.remove_ads);
        if (!checkIfHasProVersion()) {
            removeAds.setVisible(true);
        } else {
            removeAds.setVisible(false);
        }

        MenuItem buyPro = menu.findItem(R.id.buy_pro);
        if (!checkIfHasProVersion()) {
            buyPro.setVisible(true);
        } else {
            buyPro.setVisible(false);
        }

        MenuItem forceDarkMenu = menu.findItem(R.id.force_dark);
        if (forceDark) {
            forceDarkMenu.setChecked(true);
        } else {
            forceDarkMenu.setChecked(false);
        }

        // On API 23 and later, the alternative-method check mirrors the flag, and reset-timeout is
        // offered only when the flag is on. Both items are greyed out while WakeService runs, so
        // the method cannot change under a running service. Below API 23 both items are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isServiceRun = isMyServiceRunning();
            MenuItem alternativeMethodMenu = menu.findItem(R.id.alternative_method);
            MenuItem resetTimeout = menu.findItem(R.id.reset_timeout);
            if (alternativeMethod) {
                alternativeMethodMenu.setChecked(true);
                resetTimeout.setVisible(true);
            } else {
                alternativeMethodMenu.setChecked(false);
                resetTimeout.setVisible(false);
            }

            if (isServiceRun) {
                alternativeMethodMenu.setEnabled(false);
                resetTimeout.setEnabled(false);
            } else {
                alternativeMethodMenu.setEnabled(true);
                resetTimeout.setEnabled(true);
            }
        } else // < M
        {
            MenuItem alternativeMethodMenu = menu.findItem(R.id.alternative_method);
            alternativeMethodMenu.setVisible(false);
            MenuItem resetTimeout = menu.findItem(R.id.reset_timeout);
            resetTimeout.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.force_dark: {
                // Toggles the static flag now but applies the night mode 250 ms later. The
                // preference is written straight away, before that change recreates the activity,
                // so onCreate reads the new value.
                if (forceDark) {
                    forceDark = false;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                        }
                    }, 250);
                } else {
                    forceDark = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        }
                    }, 250);
                }

                SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
                pref.edit().putBoolean("forceDark", forceDark).apply();

                return true;
            }
            case R.id.alternative_method: {
                enableAlternativeMethod();
                return true;
            }
            case R.id.menu_about: {
                boolean proVersion = checkIfHasProVersion();
                String aboutText;
                // API 23 and later get the about text that covers the alternative method. Without
                // pro, a buy-pro paragraph and a Buy button that opens the pro listing are added.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    aboutText = getString(R.string.about_text_alternative);
                } else {
                    aboutText = getString(R.string.about_text);
                }

                final AlertDialog.Builder dialogAbout = new AlertDialog.Builder(this);

                if (proVersion) {
                    dialogAbout.setTitle( R.string.about_title_pro );
                    dialogAbout.setMessage( aboutText );
                }
                else {
                    dialogAbout.setTitle( R.string.about_title );
                    dialogAbout.setMessage( aboutText + "\n\n" + getString(R.string.about_text_buy_pro));
                }
                dialogAbout.setCancelable( true );
                dialogAbout.setPositiveButton(
                        getString(R.string.close),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick( DialogInterface dialog, int id )
                            {
                                dialog.cancel();
                            }
                        }
                );
                if (!proVersion)
                {
                    dialogAbout.setNeutralButton( R.string.buy, new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int id )
                        {
                            Uri uri = Uri.parse( "market://details?id=org.syvivia.donotsleeppro" );
                            startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
                        }
                    } );
                }

                dialogAbout.create().show();
                return true;
            }
            case R.id.remove_ads:
            case R.id.buy_pro: {
                Uri uri = Uri.parse("market://details?id=org.syvivia.donotsleeppro");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
            case R.id.reset_timeout: {
                // Reads the package-named file that WakeService writes, not this activity's own
                // getPreferences file. If nothing was saved yet, 0 is read and nothing is written, as
                // without write-settings permission.
                SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                int timeout = pref.getInt("SCREEN_OFF_TIMEOUT", 0);
                // Example: with 60000 saved and permission still granted, the system timeout is
                // set back to 60000 ms. The menu item is disabled while the service runs, so this
                // acts only after the service has stopped.
                if (timeout > 0 && Settings.System.canWrite(this)) {
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Toggles the alternative method. Turning it off needs no permission. Turning it on happens at
     * once only if write-settings permission is already granted; otherwise the permission dialog
     * is shown, and the flag stays off until onStart reads canWrite on return. The flag is saved
     * on every call on API 23 and later, so the dialog path saves the unchanged false.
     */
    private void enableAlternativeMethod() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (alternativeMethod) {
                alternativeMethod = false;
            } else {
                if (!Settings.System.canWrite(this)) {
                    final AlertDialog.Builder settingsDialog = new AlertDialog.Builder(this);
                    settingsDialog.setTitle(R.string.permission_required);
                    settingsDialog.setMessage(R.string.system_permission);
                    settingsDialog.setCancelable(true);
                    settingsDialog.setPositiveButton(
                            getString(R.string.give_permission),
                            new DialogInterface.OnClickListener() {
                                public void onClick( DialogInterface dialog, int id ) {
                                    // Must be set before leaving: onStart reads canWrite only when
                                    // this flag is true.
                                    askedAlternativeMethodPermissions = true;
                                    openSystemSettings();
                                }
                            }
                    );
                    settingsDialog.setNegativeButton(
                            getString(R.string.cancel_label_sad),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    );
                    settingsDialog.create().show();
                } else {
                    alternativeMethod = true;
                }
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            pref.edit().putBoolean("alternativeMethod", alternativeMethod).apply();
        }
    }

    /**
     * The extra carries the alternative-method choice at this moment; the service combines it with
     * its own canWrite check.
     */
    private void startWakeService() {
        if (DEBUG) {
            Log.i("DEVTAG", "Start Service");
        }
        // The intent uses the service class name as its action and is limited to this package.
        startService(new Intent(WakeService.class.getName()).setPackage(getPackageName()).putExtra("alternativeMethod", alternativeMethod));
        findViewById(R.id.start).setEnabled(false);
        findViewById(R.id.stop).setEnabled(true);
    }

    private void stopWakeService() {
        if (DEBUG) {
            Log.i("DEVTAG", "Stop Service");
        }
        // Stopping runs WakeService.onDestroy, which releases the wake lock and restores any
        // raised timeout.
        stopService(new Intent(WakeService.class.getName()).setPackage(getPackageName()));

        findViewById(R.id.start).setEnabled(true);
        findViewById(R.id.stop).setEnabled(false);
    }

    /**
     * Derives both button states from the running service rather than from the last press, so the
     * start button is enabled exactly when WakeService is not listed.
     */
    private void checkViews() {
        if (isMyServiceRunning()) {
            findViewById(R.id.start).setEnabled(false);
            findViewById(R.id.stop).setEnabled(true);
        } else {
            findViewById(R.id.start).setEnabled(true);
            findViewById(R.id.stop).setEnabled(false);
        }
    }

    private boolean DEBUG = false;

    /**
     * Walks every running service the ActivityManager reports and matches each against the full
     * class name of WakeService.
     */
    private boolean isMyServiceRunning()
    {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (DEBUG)
            {
                Log.d("DEVTAG isMyService", service.service.getClassName());
            }
            if (WakeService.class.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-posts itself each second until onStop or onDestroy removes it.
     */
    private Runnable checkViewsRunnable = new Runnable() {
        @Override
        public void run() {
            checkViews();

            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Does nothing below API 23 or when permission is already granted; otherwise it opens this
     * package's page of the write-settings screen.
     */
    public void openSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
            }
        }
    }

    /**
     * Any exception from the lookup, such as the package not being installed, leaves pInfo null
     * and so means no pro.
     */
    private boolean checkIfHasProVersion()
    {
        ApplicationInfo pInfo = null;
        try
        {
            pInfo = getPackageManager().getApplicationInfo( "org.syvivia.donotsleeppro", 0 );
        }
        catch ( Exception e )
        {
        }

        if ( DEBUG )
        {
            Log.d( TAG, "hasPro? " + (pInfo != null) + " " + BuildConfig.DEBUG );
        }

        return (pInfo != null);
    }

    /**
     * Counts launches in the package-named preferences and decides which one-off dialogs to show.
     * Example: a stored count of 10 becomes 11, which passes the >10 test, so the rate dialog
     * appears if a network is active; when offline, shownRateApp stays false and the next launch
     * tries again. The buy-pro prompt needs a count above 20 and no pro package. With pro
     * installed, it is marked shown without appearing, and the thanks dialog is shown once.
     */
    private void updateOpenCounter()
    {
        if (DEBUG)
        {
            Log.d( TAG, "updateOpenCounter" );
        }

        SharedPreferences pref = getSharedPreferences( getPackageName(), MODE_PRIVATE );
        int timesOpened = pref.getInt( "timesOpened", 0 );
        boolean shownRateApp = pref.getBoolean( "shownRateApp", false );

        boolean hasPro = checkIfHasProVersion();
        boolean shownBuyPro = pref.getBoolean( "shownBuyPro", false );
        boolean thanksBuyPro = pref.getBoolean( "thanksBuyPro", false );

        timesOpened++;

        if ( !shownRateApp )
        {
            if (DEBUG)
            {
                Log.d( TAG, "never shown rate app" );
            }

            if ( timesOpened > 10/* rate app */ )
            {
                if (checkIfHasWebAccess())
                {
                    Dialogs.rateApp( this );
                    shownRateApp = true;
                }
            }
        }

        if ( !shownBuyPro )
        {
            if (DEBUG)
            {
                Log.d( TAG, "never shown buy pro" );
            }

            // Two dialogs can open in one launch, for example rate and buy-pro together past 20
            // opens if the rate prompt was held back until then.
            if ( !hasPro )
            {
                if ( timesOpened > 20/* buy pro */ )
                {
                    if (checkIfHasWebAccess())
                    {
                        Dialogs.buyPro( this );
                        shownBuyPro = true;
                    }
                }
            }
            else
            {
                shownBuyPro = true; // User already has the pro, so I will not nag after this
            }
        }

        if ( !thanksBuyPro )
        {
            if (DEBUG)
            {
                Log.d( TAG, "never thanks buy pro" );
            }

            if ( hasPro )
            {
                Dialogs.thanksBuyPro( this );
                thanksBuyPro = true;
            }
        }

        // All four values are written on each launch, including unchanged ones; the count keeps
        // growing after every dialog has been shown.
        pref.edit().putInt( "timesOpened", timesOpened ).apply();
        pref.edit().putBoolean( "shownRateApp", shownRateApp ).apply();
        pref.edit().putBoolean( "shownBuyPro", shownBuyPro ).apply();
        pref.edit().putBoolean( "thanksBuyPro", thanksBuyPro ).apply();
    }

    /**
     * True whenever the system reports an active network, whether or not that network can reach
     * the internet.
     */
    private boolean checkIfHasWebAccess()
    {
        boolean hasAccess = false;
        ConnectivityManager manager = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if ( networkInfo != null )
        {
            hasAccess = true;
        }

        return hasAccess;
    }
}
