/*
 * Robolectric tests of the menu items shared by the app's windows, each driven the way a tap
 * drives them. select calls a window's onOptionsItemSelected with the toolbar item whose id is an
 * Action ordinal, then idles the main looper so posted dialogs and started intents appear.
 * eulaShown finds the license dialog among ShadowDialog's shown dialogs by its title prefix.
 * Locale, saved language, shown dialogs and static database and settings flags are shared across
 * the process, so the tests reset them with ShadowDialog.reset, the @After hook and the static
 * fields cleared in the rate test.
 */
package com.soltevo.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.soltevo.android.config.ActionTypes.Action;
import com.soltevo.android.config.AppConfig;
import com.soltevo.android.td.database.DownloadDatabase;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.udmpro.R;
import com.soltevo.android.udmpro.UDMProDownloadTurboActivity;
import com.soltevo.android.udmpro.UDMProGUFileManager;
import com.soltevo.android.udmpro.UDMProTabSliderActivity;
import com.soltevo.android.udmpro.config.AppSettingsInitializer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the common menu (help, EULA and licences, language, rate, share, other apps). */
@RunWith(RobolectricTestRunner.class)
public class CommonMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when JUnit builds the instance, which it does once per test, so this is the locale
     * before that test changed anything.
     */
    private final Locale startLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        // the language choice is process-wide; the restart it schedules is never run here
        UiUtils.changeLocale(app, null, false);
        // Locale.setDefault restores the JVM-wide default as well, which the Spanish choice in the
        // language test changed.
        Locale.setDefault(startLocale);
    }

    private static void idle() {
        // Menu actions and the EULA are only seen after this, because the code under test posts
        // them to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog eulaShown() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count, and the title must begin with the display name
            // then " v"; String.valueOf turns a missing title into "null", so that case just fails
            // to match.
            if (d.isShowing() && d instanceof AlertDialog && String.valueOf(shadowOf(d).getTitle()).startsWith(AppConfig.appDisplayName + " v")) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Selects an item of a window's toolbar menu as a tap does. */
    private static void select(Activity window, Action action) {
        Menu menu = ((Toolbar) window.findViewById(R.id.toolbar)).getMenu();
        // Calls the handler directly, so this works whether or not the menu was ever opened on
        // screen.
        window.onOptionsItemSelected(menu.findItem(action.ordinal()));
        idle();
    }

    @Test
    public void eulaAcceptedOnceIsNotAskedAgain() {
        Activity window = Robolectric.buildActivity(UDMProTabSliderActivity.class).setup().get();
        idle();
        AlertDialog eula = eulaShown();
        assertNotNull(eula);
        // The positive button is the acceptance; the same window then reopens the dialog from its
        // License item.
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // what Back on a later License dialog reads: after acceptance it only closes the dialog
        assertFalse(UiUtils.shouldShowVersionNotice(window, "v1.2"));
        select(window, Action.LICENSE);
        eula = eulaShown();
        assertNotNull(eula);
        // After acceptance, Back must only close the dialog and leave the window running.
        eula.onBackPressed();
        idle();
        assertFalse(eula.isShowing());
        assertFalse(window.isFinishing());

        // Clears the list eulaShown scans, so the null result below can only come from the new
        // window.
        ShadowDialog.reset();
        Robolectric.buildActivity(UDMProTabSliderActivity.class).setup();
        idle();
        assertNull(eulaShown());
    }

    @Test
    public void helpShareAndLanguageFromTheDownloadsMenu() {
        Activity window = Robolectric.buildActivity(UDMProTabSliderActivity.class).setup().get();
        idle();
        // Drops the dialogs shown at startup, so getLatestDialog below returns the one the menu
        // opens.
        ShadowDialog.reset();

        select(window, Action.HELP);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof HelpDialog.HelpPageDialog && help.isShowing());
        assertTrue(((TextView) help.findViewById(R.id.help_text)).length() > 0);
        help.findViewById(R.id.OK).performClick();
        assertFalse(help.isShowing());

        select(window, Action.SHARE);
        Intent chooser = shadowOf(window).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share starts a chooser that wraps the real SEND intent; its text must carry a store link
        // with this package name.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + app.getPackageName()));

        select(window, Action.LANGUAGE);
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(languages.getListView()).performItemClick(1); // Español
        idle();
        assertEquals("es", Locale.getDefault().getLanguage());
        // The choice is applied to the default locale at once and also saved, and a window built
        // afterwards is configured in Spanish.
        assertEquals("es", UiUtils.getSavedLocale(app));
        Activity next = Robolectric.buildActivity(UDMProTabSliderActivity.class).setup().get();
        assertEquals("es", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void rateOtherAppsHelpAndLicencesFromTheGrabberMenu() {
        AppSettingsInitializer.initialize(app); // done by the windows that lead to the grabber
        // The empty url extra leaves the grabber without an address, which is why it opens the
        // prompt dismissed below.
        Activity grabber = Robolectric.buildActivity(UDMProGUFileManager.class, new Intent().putExtra("url", "")).setup().get();
        idle();
        ShadowDialog.getLatestDialog().dismiss(); // the address prompt

        select(grabber, Action.RATE_APP);
        Intent rate = shadowOf(grabber).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());
        select(grabber, Action.OTHER_APPS);
        assertEquals(AppConfig.studioWebsite, shadowOf(grabber).getNextStartedActivity().getDataString());
        // In the grabber Help opens the help address in a viewer, while in the downloads window it
        // shows a HelpPageDialog.
        select(grabber, Action.HELP);
        assertEquals(AppConfig.helpUrl, shadowOf(grabber).getNextStartedActivity().getDataString());
        select(grabber, Action.OTHER_LICENSES);
        Dialog licences = ShadowDialog.getLatestDialog();
        assertTrue(licences.isShowing());
        assertEquals(grabber.getString(R.string.OpenSourceLicenses), shadowOf(licences).getTitle());
    }

    @Test
    public void commonMenuShownTwiceAndLicenceFromTheFolderScreen() {
        Activity screen = Robolectric.buildActivity(UDMProDownloadTurboActivity.class).setup().get();
        screen.openOptionsMenu();
        int items = shadowOf(screen).getOptionsMenu().size();
        screen.closeOptionsMenu();
        screen.openOptionsMenu();
        // Equal counts on the second opening mean the common items are not added again each time
        // the menu is built.
        assertEquals(items, shadowOf(screen).getOptionsMenu().size());

        // the folder screen's class lives outside the application's package
        ShadowDialog.reset();
        Activity folders = Robolectric.buildActivity(FileBrowserActivity.class, new Intent().putExtra("lastDir", "/")).setup().get();
        // Goes through the options menu by item id, here the LICENSE ordinal; it must still show
        // the same EULA dialog as the main window.
        shadowOf(folders).clickMenuItem(Action.LICENSE.ordinal());
        idle();
        assertNotNull(eulaShown());
    }

    @Test
    public void folderScreenEndsTheThumbnailThreadOfEachListItLeaves() throws Exception {
        // The sub folder holds a.txt and its parent holds b.txt and sub, so both lists have
        // entries for the thumbnail thread to visit.
        File sub = new File(RuntimeEnvironment.getApplication().getCacheDir(), "list/sub");
        sub.mkdirs();
        new File(sub, "a.txt").createNewFile();
        new File(sub.getParentFile(), "b.txt").createNewFile();
        ActivityController<FileBrowserActivity> c = Robolectric.buildActivity(FileBrowserActivity.class,
                new Intent().putExtra("lastDir", sub.getPath()).putExtra("fileShowing", true)).setup();
        idle();
        Thread inSub = c.get().adapter.thumbnails.loaderThread;
        assertTrue(inSub.isAlive());
        c.get().dirList.performItemClick(null, 0, 0);           // row 0: up to the parent folder
        idle();
        // join waits at most five seconds for the old thread to end, so the check below does not
        // race its exit.
        inSub.join(5000);
        Thread inParent = c.get().adapter.thumbnails.loaderThread;
        assertTrue(!inSub.isAlive() && inParent.isAlive());
        // Destroying the window must end the thread of the list still shown.
        c.pause().stop().destroy();
        inParent.join(5000);
        assertFalse(inParent.isAlive());
    }

    @Test
    public void ratePromptOnThePlainNewDownloadScreen_opensTheMarketPage() {
        // Clears the static settings flag and the static database reference left by earlier tests,
        // so this test's window starts from them afresh.
        AppSettingsInitializer.initialized = false;
        DownloadDatabase.db = null;
        DownloadDatabase db = new DownloadDatabase(app);
        // the prompt comes once more than five downloads are listed
        for (int i = 0; i < 6; i++) db.insertDownload(new Download());
        try {
            Activity screen = Robolectric.buildActivity(UDMProDownloadTurboActivity.class).setup().get();
            idle();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // The rate dialog is found by its title matching the rateApp string; "" + turns a
                // missing title into "null", which never matches.
                if (d.isShowing() && screen.getString(R.string.rateApp).equals("" + shadowOf(d).getTitle())) {
                    ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
            }
            idle();
            Intent rate = shadowOf(screen).getNextStartedActivity();
            assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());
        } finally {
            db.close(); // the other tests' windows list no such rows
        }
    }
}
