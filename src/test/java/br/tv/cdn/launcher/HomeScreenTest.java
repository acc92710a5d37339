/*
 * Tests the home screen as a user meets it. start opens it through the manifest's launcher intent,
 * install registers fake apps with the package manager, and withoutAssets swaps the activity's
 * base context so that the app's own assets are not found. The tests read the clock, date, home
 * row and network icon, advancing the main looper so that timed refreshes run, and they check the
 * intents started by clicks and by the back key. install, start and withoutAssets are
 * package-visible and are reused by AllAppsTest.
 */
package br.tv.cdn.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest
{
    /** Installs another app whose activity answers MAIN with the given category. */
    static void install(String packageName, String label, String category)
    {
        // The Robolectric shadow adds packages that code under test then finds through the
        // ordinary PackageManager calls.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // This becomes the label that the package manager reports back, e.g. "Netflix" in the
        // all-apps list.
        info.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(info);

        // Each app gets one activity, named after its package plus ".Main", e.g.
        // org.videolan.vlc.Main; the ACTION_MAIN filter with the given category is what lets
        // launch-intent lookups find it.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        packages.addIntentFilterForActivity(component, filter);
    }

    /** Opens the home screen as the manifest's launcher intent does. */
    static MainActivity start()
    {
        Context context = RuntimeEnvironment.getApplication();
        // The class is checked before the activity is built, so the test proves the manifest sends
        // the launcher entry to MainActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Opens the activity as if the app shipped no assets: its base context sees only the system's. */
    static <T extends Activity> T withoutAssets(Class<T> type)
    {
        // The controller creates the activity without running its lifecycle, so the base context
        // can be swapped before onCreate reads any assets.
        ActivityController<T> controller = Robolectric.buildActivity(type);
        ContextWrapper noAssets = new ContextWrapper(controller.get().getBaseContext())
        {
            @Override
            public AssetManager getAssets()
            {
                // The system asset manager holds only framework assets, so any file the app would
                // open from its own assets is missing.
                return Resources.getSystem().getAssets();
            }
        };
        // mBase is ContextWrapper's private base-context field; setting it by reflection makes the
        // activity delegate to the wrapper instead of its original base.
        ReflectionHelpers.setField(ContextWrapper.class, controller.get(), "mBase", noAssets);
        return controller.setup().get();
    }

    private static ViewGroup homeRow(Activity home)
    {
        // The home row is the container's first child, and it holds one tile per app.
        return (ViewGroup) ((ViewGroup) home.findViewById(R.id.container)).getChildAt(0);
    }

    private static int imageOf(ImageView view)
    {
        // Reads back the resource id the drawable was created from, so the tests can compare icons
        // by id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void setNetwork(int type, NetworkInfo.State state)
    {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null state clears the active network; otherwise a network of the given type and state,
        // with subtype 0 and marked available, becomes the active one. The looper then advances
        // one second so the screen's next timed check can see the change.
        shadowOf(cm).setActiveNetworkInfo(state == null ? null : ShadowNetworkInfo.newInstance(null, type, 0, true, state));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The view shows the time in that format as of `since` or now, whichever it read. */
    private static void assertShowsTime(DateFormat format, long since, TextView view)
    {
        String shown = view.getText().toString();
        // Either instant is accepted, because a minute or a day can roll over while the test runs;
        // the failure message shows the text that was actually shown.
        assertTrue(shown, shown.equals(format.format(new Date(since))) || shown.equals(format.format(new Date())));
    }

    @Test
    public void opensFullScreenWithTimeAndDateRefreshedEverySecond()
    {
        long since = System.currentTimeMillis();
        MainActivity home = start();
        assertNull(home.getActionBar());
        // No action bar, plus the fullscreen flag on the decor view, means the screen runs full
        // screen.
        assertTrue((home.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        TextView clock = home.findViewById(R.id.clock);
        TextView date = home.findViewById(R.id.date);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(home);
        DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(home);
        assertShowsTime(timeFormat, since, clock);
        assertShowsTime(dateFormat, since, date);

        // Both fields are blanked, so any text present after one second of looper time must have
        // come from the periodic refresh and not from start-up.
        clock.setText("");
        date.setText("");
        since = System.currentTimeMillis();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertShowsTime(timeFormat, since, clock);
        assertShowsTime(dateFormat, since, date);
    }

    @Test
    public void homeRowShowsFixedIconThenHomeApps()
    {
        ViewGroup row = homeRow(start());
        String[] labels = {"YouTube", "Netflix", "VLC"};
        // The first tile is fixed as YouTube with app_icon; the tiles after it disappear when the
        // app's assets are missing, as the next test shows.
        int[] images = {R.drawable.app_icon, R.drawable.netflix, R.drawable.vlc};
        assertEquals(labels.length, row.getChildCount());
        for (int i = 0; i < labels.length; i++)
        {
            ViewGroup tile = (ViewGroup) row.getChildAt(i);
            // Each tile must take focus and clicks so the remote can reach it; child 0 holds the
            // image and child 1 the label.
            assertTrue(tile.isFocusable() && tile.isClickable());
            assertEquals(images[i], imageOf((ImageView) tile.getChildAt(0)));
            assertEquals(labels[i], ((TextView) tile.getChildAt(1)).getText().toString());
        }
    }

    @Test
    public void homeRowKeepsTheFixedIconWithoutHomeAppsFile()
    {
        ViewGroup row = homeRow(withoutAssets(MainActivity.class));
        assertEquals(1, row.getChildCount());
    }

    @Test
    public void iconLaunchesItsPackageOrSaysItIsNotFound()
    {
        // Netflix answers the ordinary launcher category and VLC only the leanback one, while the
        // fixed first tile's package is left uninstalled.
        install("com.netflix.ninja", "Netflix", Intent.CATEGORY_LAUNCHER);
        install("org.videolan.vlc", "VLC", Intent.CATEGORY_LEANBACK_LAUNCHER);
        MainActivity home = start();
        ViewGroup row = homeRow(home);

        row.getChildAt(1).performClick();
        assertEquals("com.netflix.ninja", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
        row.getChildAt(2).performClick();
        Intent leanback = shadowOf(home).getNextStartedActivity();
        assertEquals("org.videolan.vlc", leanback.getComponent().getPackageName());
        // VLC has no ordinary launcher activity, so the intent that started it carries the
        // leanback category.
        assertTrue(leanback.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));

        row.getChildAt(0).performClick();
        // The fixed tile's package is not installed here, so nothing starts and the not-found
        // toast is shown.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("Aplicativo nao encontrado no sistema", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void allAppsButtonOpensAllAppsScreen()
    {
        MainActivity home = start();
        home.findViewById(R.id.list_all_apps).performClick();
        assertEquals(AllAppsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backSendsHomeAndKeepsTheLauncher()
    {
        MainActivity home = start();
        // Back must send an ACTION_MAIN home intent without finishing the activity, so the
        // launcher stays the running home screen.
        home.onBackPressed();
        Intent sent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, sent.getAction());
        assertTrue(sent.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(home.isFinishing());
    }

    @Test
    public void networkIconFollowsTheActiveNetworkOnTheNextTick()
    {
        ImageView internet = start().findViewById(R.id.internet);
        // Each check comes only after setNetwork has advanced the looper, because the icon follows
        // the network on the screen's next tick and not at once.
        setNetwork(0, null);
        // With no network, the icon is the transparent colour rather than an empty view.
        assertEquals(android.R.color.transparent, imageOf(internet));
        setNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        assertEquals(R.drawable.wifi, imageOf(internet));
        setNetwork(ConnectivityManager.TYPE_ETHERNET, NetworkInfo.State.CONNECTED);
        assertEquals(R.drawable.ethernet, imageOf(internet));

        // Wi-Fi that is not connected, and a mobile network, show no icon.
        setNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        assertEquals(android.R.color.transparent, imageOf(internet));
        setNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        assertEquals(android.R.color.transparent, imageOf(internet));
    }

    @Test
    public void connectivityBroadcastReachesTheReceiver()
    {
        Intent change = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
        // The manifest must register NetworkChangeReceiver for the connectivity-change action, and
        // it has to be the first matching receiver.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(change).get(0) instanceof NetworkChangeReceiver);
    }
}
