/*
 * Drives Main through Robolectric activity controllers and checks its open counter, its rate and
 * pro prompts, the first-start info dialog, the night-mode and alternative-method toggles, the
 * timeout reset, the about dialog, the options menu and the ads. Before each test, setUp clears
 * Main's process-wide static flags and puts a recording proxy in the ad library's static loader
 * slot, so every ad call is logged in adCalls. tearDown destroys every controller that open()
 * built and puts the fallback loader back. menu() builds a fresh menu for every query, and dialogs
 * are read back from the latest one shown.
 */
package org.syvivia.donotsleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;

import com.facebook.ads.AdView;
import com.facebook.ads.internal.dynamicloading.DynamicLoader;
import com.facebook.ads.internal.dynamicloading.DynamicLoaderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Main's menu, dialogs, prompts and ads, through Main as the app creates it. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Used for the store URIs and the preferences file that holds the open counter and the saved
     * timeout; with "pro" appended, it is the package that installPro registers.
     */
    private static final String PACKAGE = "org.syvivia.donotsleep";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Holds every controller that open() builds, so tearDown can destroy them all, including ones
     * a test never touches again.
     */
    private final List<ActivityController<Main>> opened = new ArrayList<>();
    /**
     * Holds one entry per proxied ad call, in call order, written as Type.method[args];
     * adCalls(String) counts the entries by prefix.
     */
    private final List<String> adCalls = new ArrayList<>();
    /**
     * The AtomicReference kept in DynamicLoaderFactory's static field sDynamicLoader. It outlives
     * a single test, so anything set here must be put back in tearDown.
     */
    private final AtomicReference<DynamicLoader> adLoader =
            ReflectionHelpers.getStaticField(DynamicLoaderFactory.class, "sDynamicLoader");
    /**
     * The loader made in fallback mode; the proxy forwards to it, and tearDown restores it.
     */
    private DynamicLoader fallback;

    @Before
    public void setUp() {
        // Turned on before makeLoader, so the loader returned below is built in fallback mode.
        DynamicLoaderFactory.setFallbackMode(true);
        fallback = DynamicLoaderFactory.makeLoader(app);
        // Installed before any Main is opened, so the ad calls made while Main starts are already
        // recorded.
        adLoader.set(recording(fallback, DynamicLoader.class));
        resetProcess();
        // AppCompat's night mode is global, so each test starts from follow-system and a
        // forced-dark test can't leak into the next one.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @After
    public void tearDown() {
        for (ActivityController<Main> controller : opened) {
            controller.destroy();
        }
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // Puts the unwrapped loader back, so later test classes don't log into this instance's
        // list.
        adLoader.set(fallback);
    }

    /**
     * Lets the ad library's fallback loader answer, and the ad objects it makes, and notes each call
     * made to them in adCalls.
     */
    @SuppressWarnings("unchecked")
    private <T> T recording(Object target, Class<T> type) {
        // The proxy implements only type; each call is logged, then forwarded to target by
        // reflection. When the method is declared to return an interface and returns a non-null
        // object, that object is wrapped too, so the AdViewApi and InterstitialAdApi objects the
        // loader returns log under their own names. Results of class type, and null results, pass
        // through unwrapped.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // For example, a call with no arguments logs "AdViewApi.loadAd", and one with
            // arguments logs "DynamicLoader.createInterstitialAd[" followed by the arguments. The
            // prefix checks in assertAdsFor rely on this format.
            adCalls.add(type.getSimpleName() + "." + method.getName() + (args == null ? "" : Arrays.toString(args)));
            Object result = method.invoke(target, args);
            Class<?> returned = method.getReturnType();
            return result != null && returned.isInterface() ? recording(result, returned) : result;
        });
    }

    /** Main's statics belong to the process: this is what a new process starts with. */
    private static void resetProcess() {
        // All opens in one test share the loaded Main class, so a flag set by one launch would
        // carry into the next; tests call this between opens to model a new process.
        for (String flag : new String[] {"doneOpenCounter", "forceDark", "alternativeMethod", "askedAlternativeMethodPermissions"}) {
            ReflectionHelpers.setStaticField(Main.class, flag, false);
        }
    }

    private ActivityController<Main> open() {
        // setup() runs create, start, postCreate, resume and visible, so any dialog Main shows at
        // start is already showing when this returns.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        opened.add(controller);
        return controller;
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Marks the first-start info dialog as shown, so that it hides no other dialog. */
    private void skipInfoDialog() {
        // Written to the preferences file "Main", the one the info dialog's flag is read back from
        // in alternativeMethodInfoShowsOnTheFirstStartOnly.
        prefs("Main").edit().putBoolean("infoAlternativeMethod", true).apply();
    }

    static void installPro() {
        // Only the package name is set. The tests treat the mere presence of this package as pro,
        // and aboutOffersProToFreeUsersOnly shows it is checked again after Main is already open.
        PackageInfo pro = new PackageInfo();
        pro.packageName = PACKAGE + "pro";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pro);
    }

    /** Grants or refuses write-settings, which Settings.System.canWrite reads. */
    static void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
        // The mode is stored per op, uid and package, so it must use this process's uid and
        // PACKAGE for the app's own permission check to see it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), PACKAGE,
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static Menu menu(Main main) {
        // A new MenuBuilder every time, so the items show only what create and prepare set now,
        // never state left over from an earlier query.
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void select(Main main, int id) {
        // The item comes from a freshly prepared menu, so its checked state is current when the
        // selection handler reads it.
        main.onOptionsItemSelected(menu(main).findItem(id));
    }

    private static AlertDialog dialog() {
        // The latest dialog shown anywhere in the test, or null if none; a dialog shown later
        // hides an earlier one from this, which is why skipInfoDialog exists.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The click reaches the dialog's listener through the main looper, so idling here lets the
        // listener run before the caller checks what it started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStartedUri(Main main) {
        // Each call takes one activity off the shadow's queue; it throws a NullPointerException if
        // nothing was started or the intent has no data.
        return shadowOf(main).getNextStartedActivity().getData().toString();
    }

    static void setServiceRunning() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        // Robolectric's ActivityManager reports this as the only running service, which the menu
        // and the tile both read; the list is replaced, not appended to.
        info.service = new ComponentName(app, WakeService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
    }

    @Test
    public void openCounterCountsAnOpenOnceAndPromptsToRateThenToBuyPro() {
        // The counter lives in the file named PACKAGE, not in "Main".
        SharedPreferences counter = prefs(PACKAGE);
        // Starts at 10, so the first open below makes 11.
        counter.edit().putInt("timesOpened", 10).apply();
        skipInfoDialog();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the open is still counted but no prompt appears; the old network
        // info is kept so it can be restored at the second launch.
        shadowOf(network).setActiveNetworkInfo(null);
        ActivityController<Main> first = open();
        assertEquals(11, counter.getInt("timesOpened", 0));
        assertNull(ShadowDialog.getLatestDialog());
        // recreate keeps the static doneOpenCounter set, so the count stays at 11; only a new
        // process counts again.
        first.recreate();
        assertEquals(11, counter.getInt("timesOpened", 0));

        resetProcess();
        shadowOf(network).setActiveNetworkInfo(online);
        // A new process with the network back: 11 becomes 12 and the rate prompt shows.
        Main main = open().get();
        assertEquals(12, counter.getInt("timesOpened", 0));
        assertEquals(app.getString(R.string.rate_app), title(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + PACKAGE, nextStartedUri(main));

        // After the rate prompt has been shown, jumping to 20 makes the next launch offer pro.
        counter.edit().putInt("timesOpened", 20).apply();
        resetProcess();
        open();
        assertEquals(app.getString(R.string.buy_pro), title(dialog()));
        // With both shownRateApp and shownBuyPro set, a further launch must add no dialog to this
        // count.
        int shown = ShadowDialog.getShownDialogs().size();
        resetProcess();
        open();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(counter.getBoolean("shownRateApp", false));
        assertTrue(counter.getBoolean("shownBuyPro", false));
    }

    @Test
    public void proUserIsThankedOnceAndNeverAskedToBuy() {
        // 30 opens with the rate prompt already seen, so the pro prompt is due; for a pro user it
        // becomes the thanks dialog, and shownBuyPro is still set.
        prefs(PACKAGE).edit().putInt("timesOpened", 30).putBoolean("shownRateApp", true).apply();
        skipInfoDialog();
        installPro();
        open();
        assertEquals(app.getString(R.string.thanks), title(dialog()));
        assertTrue(prefs(PACKAGE).getBoolean("shownBuyPro", false));
        resetProcess();
        open();
        // One dialog in the whole test: the second launch shows nothing because shownBuyPro is
        // saved.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void alternativeMethodInfoShowsOnTheFirstStartOnly() {
        ActivityController<Main> controller = open();
        assertEquals(app.getString(R.string.alternative_method), title(dialog()));
        assertTrue(prefs("Main").getBoolean("infoAlternativeMethod", false));
        // Stop, restart and resume repeat onStart and onResume, but the saved flag keeps the
        // dialog from showing a second time.
        controller.pause().stop().restart().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void forceDarkFlipsNightModeIsSavedAndReadBack() {
        ActivityController<Main> controller = open();
        select(controller.get(), R.id.force_dark);
        // 250 ms of looper time lets the work the toggle posts run before the night mode is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(prefs("Main").getBoolean("forceDark", false));
        assertTrue(menu(controller.get()).findItem(R.id.force_dark).isChecked());

        // Destroyed and removed from opened, so tearDown doesn't destroy it a second time.
        controller.destroy();
        opened.clear();
        resetProcess();
        // Statics and night mode are cleared, so forced dark in the new Main can only come from
        // the saved preference.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        Main main = open().get();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(menu(main).findItem(R.id.force_dark).isChecked());
        select(main, R.id.force_dark);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        assertFalse(prefs("Main").getBoolean("forceDark", true));
    }

    @Test
    public void alternativeMethodWithoutPermissionAsksAndTurnsOnOnlyOnceGranted() {
        allowWriteSettings(false);
        skipInfoDialog();
        ActivityController<Main> controller = open();
        Main main = controller.get();
        // In the first round the user comes back without granting, so nothing turns on; in the
        // second, permission is granted and the resume alone turns the method on and saves it.
        for (boolean granted : new boolean[] {false, true}) {
            select(main, R.id.alternative_method);
            assertEquals(app.getString(R.string.permission_required), title(dialog()));
            click(dialog(), DialogInterface.BUTTON_POSITIVE);
            // Main starts the settings screen for a result, so it is read from the for-result
            // queue with the app's package as its data.
            Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertEquals("package:" + PACKAGE, settings.getData().toString());
            allowWriteSettings(granted);
            // Coming back from the settings screen is modelled by restart and resume; Main must
            // read the permission again here.
            controller.pause().stop().restart().resume();
            assertEquals(granted, menu(main).findItem(R.id.alternative_method).isChecked());
            assertEquals(granted, prefs("Main").getBoolean("alternativeMethod", false));
        }
    }

    @Test
    public void alternativeMethodWithPermissionTogglesAtOnceIsSavedAndGoesWithStart() {
        // No write-settings mode is set in this test, and the test expects that to count as
        // granted, so the item turns on with no dialog.
        Main main = open().get();
        select(main, R.id.alternative_method);
        assertTrue(prefs("Main").getBoolean("alternativeMethod", false));
        main.findViewById(R.id.start).performClick();
        // Start passes the saved method to the service as the boolean extra alternativeMethod.
        assertTrue(shadowOf(main).getNextStartedService().getBooleanExtra("alternativeMethod", false));
        select(main, R.id.alternative_method);
        assertFalse(prefs("Main").getBoolean("alternativeMethod", true));
        assertFalse(menu(main).findItem(R.id.alternative_method).isChecked());
    }

    @Test
    public void resetTimeoutWritesBackOnlyASavedTimeoutAndOnlyWithPermission() {
        // The timeout is raised but no value is saved, so reset must leave it, having no user
        // value to write back.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
        Main main = open().get();
        select(main, R.id.reset_timeout);
        assertEquals(Integer.MAX_VALUE, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));

        // With 45000 saved, reset writes it back only while write-settings is allowed; when
        // refused, the raised value stays.
        prefs(PACKAGE).edit().putInt("SCREEN_OFF_TIMEOUT", 45000).apply();
        for (boolean allowed : new boolean[] {false, true}) {
            allowWriteSettings(allowed);
            select(main, R.id.reset_timeout);
            assertEquals(allowed ? 45000 : Integer.MAX_VALUE,
                    Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        }
    }

    @Test
    public void aboutOffersProToFreeUsersOnly() {
        skipInfoDialog();
        Main main = open().get();
        select(main, R.id.menu_about);
        assertEquals(app.getString(R.string.about_title), title(dialog()));
        // For free users the message ends with the buy-pro text after a blank line, and the
        // neutral button opens the pro store page.
        assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).endsWith("\n\n" + app.getString(R.string.about_text_buy_pro)));
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("market://details?id=" + PACKAGE + "pro", nextStartedUri(main));

        // Pro is installed without reopening Main, so the about dialog must check for pro each
        // time it opens; the neutral button is then hidden and the message is only the alternative
        // text.
        installPro();
        select(main, R.id.menu_about);
        assertEquals(app.getString(R.string.about_title_pro), title(dialog()));
        assertEquals(app.getString(R.string.about_text_alternative), String.valueOf(shadowOf(dialog()).getMessage()));
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void removeAdsAndBuyProOpenTheProStorePage() {
        Main main = open().get();
        // Both items open the same pro page; nextStartedUri takes one start each time round.
        for (int id : new int[] {R.id.remove_ads, R.id.buy_pro}) {
            select(main, id);
            assertEquals("market://details?id=" + PACKAGE + "pro", nextStartedUri(main));
        }
    }

    @Test
    public void optionsMenuFollowsProTheMethodAndTheService() {
        Main main = open().get();
        Menu menu = menu(main);
        assertTrue(menu.findItem(R.id.remove_ads).isVisible());
        assertTrue(menu.findItem(R.id.buy_pro).isVisible());
        // While the alternative method is off, reset is hidden.
        assertFalse(menu.findItem(R.id.reset_timeout).isVisible());

        installPro();
        select(main, R.id.alternative_method);
        // The method is on and the service is running: both items stay visible but are disabled,
        // so neither can change while it runs.
        setServiceRunning();
        menu = menu(main);
        assertFalse(menu.findItem(R.id.remove_ads).isVisible());
        assertFalse(menu.findItem(R.id.buy_pro).isVisible());
        assertTrue(menu.findItem(R.id.alternative_method).isChecked());
        assertTrue(menu.findItem(R.id.reset_timeout).isVisible());
        assertFalse(menu.findItem(R.id.alternative_method).isEnabled());
        assertFalse(menu.findItem(R.id.reset_timeout).isEnabled());
    }

    /** Counts the calls whose text starts with the given one. */
    private long adCalls(String call) {
        // A prefix match lets a check ignore trailing arguments such as listeners or configs.
        return adCalls.stream().filter(c -> c.startsWith(call)).count();
    }

    private void assertAdsFor(String bannerPlacement) {
        Main main = open().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.adViewLayout).getVisibility());
        ViewGroup banner = main.findViewById(R.id.banner_container);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // The prefix includes main's toString, so it counts only calls made for this activity, and
        // each create or load happens once per open.
        assertEquals(1, adCalls("DynamicLoader.createAdViewApi[" + main + ", " + bannerPlacement + ","));
        assertEquals(1, adCalls("AdViewApi.loadAd"));
        assertEquals(1, adCalls("DynamicLoader.createInterstitialAd[" + main + ", YOUR_INTERSTITIAL_PLACEMENT_ID,"));
        assertEquals(1, adCalls("InterstitialAdApi.loadAd"));
        // The ad server can't be reached here: after a click the interstitial is loaded again, not shown.
        main.findViewById(R.id.start).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // With no ad server reachable, the click triggers a second load instead of a show.
        assertEquals(2, adCalls("InterstitialAdApi.loadAd"));
        assertEquals(0, adCalls("InterstitialAdApi.show"));
    }

    @Test
    public void freeUserGetsPortraitBannerAndInterstitial() {
        assertAdsFor("YOUR_BANNER_PORTRAIT_PLACEMENT_ID");
    }

    @Test
    @Config(qualifiers = "land")
    public void freeUserGetsLandscapeBannerInLandscape() {
        assertAdsFor("YOUR_BANNER_LANDSCAPE_PLACEMENT_ID");
    }

    @Test
    public void proUserGetsNoAds() {
        installPro();
        Main main = open().get();
        assertEquals(View.GONE, main.findViewById(R.id.adViewLayout).getVisibility());
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.banner_container)).getChildCount());
        // Pro is installed before open, so Main never asks the loader to create anything; the ad
        // layout is gone and the container is empty.
        assertEquals(0, adCalls("DynamicLoader.create"));
    }
}
