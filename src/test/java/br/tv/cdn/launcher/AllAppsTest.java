/*
 * Exercises the all-apps screen the way a user reaches it: fake apps are registered with the
 * package manager, the home screen is started and its all-apps button pressed, and the intent that
 * button starts builds the AllAppsActivity under test. Each test then drives the list through item
 * clicks and the restricted-access dialog by typing into its text field. It checks the started
 * intents, the toasts and whether the activity finishes. JUnit runs the setup method before every
 * test.
 */
package br.tv.cdn.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AllAppsTest
{
    private AllAppsActivity allApps;
    private ListView list;

    @Before
    public void openFromHomeScreen()
    {
        // The apps are installed before the home screen starts, so the list, which is built when
        // the activity is set up, can see them.
        HomeScreenTest.install("org.videolan.vlc", "VLC", Intent.CATEGORY_LAUNCHER);
        HomeScreenTest.install("com.netflix.ninja", "Netflix", Intent.CATEGORY_LAUNCHER);
        HomeScreenTest.install("com.android.vending", "Play Store", Intent.CATEGORY_LAUNCHER);
        HomeScreenTest.install("com.android.camera2", "Camera", Intent.CATEGORY_LAUNCHER);
        HomeScreenTest.install("com.android.documentsui", "Arquivos", Intent.CATEGORY_LAUNCHER);

        MainActivity home = HomeScreenTest.start();
        home.findViewById(R.id.list_all_apps).performClick();
        allApps = Robolectric.buildActivity(AllAppsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        list = allApps.findViewById(R.id.apps_list);
    }

    private void tap(int position)
    {
        // No row view is passed, and the position doubles as the id, which is enough to fire the
        // list's item-click listener.
        list.performItemClick(null, position, position);
    }

    private AlertDialog enterPassword(String password)
    {
        // Acts on the most recent dialog: its custom view, cast to an edit text, receives the
        // password, and then OK is pressed. The dialog is returned so callers can check whether it
        // stayed open.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void listsIncludedAppsThenLaunchableAppsByLabel()
    {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            labels.add(((TextView) row.findViewById(R.id.item_app_label)).getText().toString());
            Drawable icon = ((ImageView) row.findViewById(R.id.item_app_icon)).getDrawable();
            // Only row 0, the included settings entry, must be made from the settings drawable,
            // and no later row may use it.
            assertEquals(i == 0, shadowOf(icon).getCreatedFromResId() == R.drawable.settings);
        }
        // Camera is hidden by config.json; Arquivos and this launcher are excluded.
        assertEquals(List.of("Configurações", "Netflix", "Play Store", "VLC"), labels);

        // An icon name with no drawable gives the entry no icon.
        assertNull(allApps.getDrawable("no_such_icon"));
    }

    @Test
    public void withoutConfigFileListsEveryLaunchableAppUnrestricted()
    {
        // Rebuilt with no app assets, so no config is read: four entries remain, and tapping row
        // 2, Play Store, launches it straight away, with no password step.
        allApps = HomeScreenTest.withoutAssets(AllAppsActivity.class);
        list = allApps.findViewById(R.id.apps_list);
        assertEquals(4, list.getAdapter().getCount());
        tap(2);
        assertEquals("com.android.vending", shadowOf(allApps).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void tappingAnAppLaunchesItAndClosesTheList()
    {
        // In the sorted list, row 1 is Netflix, which is unrestricted, so one tap launches it and
        // closes the screen.
        tap(1);
        assertEquals("com.netflix.ninja", shadowOf(allApps).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(allApps.isFinishing());
    }

    @Test
    public void restrictedAppAsksForThePassword()
    {
        // Row 2 is restricted: the tap opens the access dialog and starts nothing yet.
        tap(2);
        assertEquals("Acesso Restrito", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(allApps).getNextStartedActivity());

        // A wrong password empties the field, leaves the dialog open and shows the
        // invalid-password toast; the accepted password then closes the dialog, launches the app
        // and finishes the screen.
        AlertDialog dialog = enterPassword("1234");
        assertEquals("", ((EditText) shadowOf(dialog).getView()).getText().toString());
        assertTrue(dialog.isShowing());
        assertEquals("Senha invalida", ShadowToast.getTextOfLatestToast());

        enterPassword("4321");
        assertFalse(dialog.isShowing());
        assertEquals("com.android.vending", shadowOf(allApps).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(allApps.isFinishing());
    }

    @Test
    public void includedAppNotInstalledSaysSoAndLeanbackOnlyAppLaunches()
    {
        // Row 0 needs the password too, but its package is not installed yet, so nothing starts,
        // the not-found toast appears and the screen stays open.
        tap(0);
        enterPassword("4321");
        assertNull(shadowOf(allApps).getNextStartedActivity());
        assertEquals("Aplicativo nao encontrado no sistema", ShadowToast.getTextOfLatestToast());
        assertFalse(allApps.isFinishing());

        // Installing the package with only the leanback launcher category is enough for the same
        // tap and password to start it.
        HomeScreenTest.install("com.android.tv.settings", "Configurações", Intent.CATEGORY_LEANBACK_LAUNCHER);
        tap(0);
        enterPassword("4321");
        assertEquals("com.android.tv.settings", shadowOf(allApps).getNextStartedActivity().getComponent().getPackageName());
    }
}
