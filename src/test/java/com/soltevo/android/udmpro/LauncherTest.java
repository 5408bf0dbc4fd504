/*
 * Robolectric tests of the launch path and the main window. The first test checks that the
 * application class and the package's launch intent lead to UDMProTabSliderActivity, then inspects
 * that window's pager, list and toolbar menu. The second test captures the default uncaught
 * exception handler after both screens are first built, then checks that recreating and rebuilding
 * windows leave that same handler object installed.
 */
package com.soltevo.android.udmpro;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.soltevo.android.config.ActionTypes.Action;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsQueueAndHistoryPagesWithMenu() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof UDMApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(UDMProTabSliderActivity.class.getName(), launch.getComponent().getClassName());

        UDMProTabSliderActivity activity = Robolectric.buildActivity(UDMProTabSliderActivity.class, launch).setup().get();
        // Runs work posted to the main looper during setup, so views filled by posted tasks exist
        // before they are checked.
        shadowOf(activity.getMainLooper()).idle();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // Seven pages in all, though only the first two titles are checked.
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals("DOWNLOADS", pager.getAdapter().getPageTitle(0).toString());
        assertEquals("HISTORY", pager.getAdapter().getPageTitle(1).toString());
        assertNotNull(activity.findViewById(R.id.list));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The menu items are found by the Action enum's ordinal used as item id, so reordering
        // Action changes which items these lookups find.
        assertNotNull(menu.findItem(Action.ADD.ordinal()));
        assertNotNull(menu.findItem(Action.SETTINGS.ordinal()));
    }

    @Test
    public void windowsMadeAgainKeepTheOneCrashHandler() {
        ActivityController<UDMProTabSliderActivity> window = Robolectric.buildActivity(UDMProTabSliderActivity.class).setup();
        Robolectric.buildActivity(UDMProDownloadTurboActivity.class).setup();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        window.recreate(); // a rotation
        Robolectric.buildActivity(UDMProDownloadTurboActivity.class).setup();
        // assertSame compares identity, so an equal but newly made handler would still fail.
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
    }
}
