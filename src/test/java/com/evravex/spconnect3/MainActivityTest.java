/*
 * Starts MainActivity under AppTestRunner and checks its ViewPager of four tabs. It also checks
 * the tab stored in default shared preferences across two starts, and Back handling inside a tab's
 * own fragment stack. Two menu paths are covered: the settings screen clearing the cache after a
 * yes, and a menu item that clears cookies and starts the main screen again. page finds a tab's
 * fragment by the tag "android:switcher:", pager id and position. screen looks one level deeper,
 * in that fragment's child manager at R.id.fragment_container.
 */
package com.evravex.spconnect3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen (A1) and what its menus reach: the settings (A2) and the logout (A3).
 */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The idle lets posted fragment work finish before a test inspects the tabs.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment page(MainActivity activity, int position) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    private static Fragment screen(MainActivity activity, int position) {
        // This applies to tabs that hold their screen in a child container. The local page is
        // itself the screen, as the loop below handles.
        return page(activity, position).getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void tabsTabRestoredAndBackInTheTab() {
        MainActivity activity = start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(MainActivity.sitesPage, pager.getCurrentItem());
        assertTrue(screen(activity, MainActivity.sitesPage) instanceof SiteListFragment);
        assertTrue(page(activity, MainActivity.localPage) instanceof LocalFilesFragment);
        // Favourites and recents are told apart by their TreeType argument.
        assertEquals("Favourites", screen(activity, MainActivity.favoritesPage).getArguments().getString("TreeType"));
        assertEquals("Recents", screen(activity, MainActivity.recentsPage).getArguments().getString("TreeType"));
        for (int i = 0; i < 4; i++) {
            Fragment f = i == MainActivity.localPage ? page(activity, i) : screen(activity, i);
            // Each tab's fragment is a BaseFragment2 whose pageIndex equals its position in the
            // pager.
            assertEquals(i, ((BaseFragment2) f).pageIndex);
        }
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());

        // a tab change: the title of its screen, the tab stored, and the next start opens on it
        pager.setCurrentItem(MainActivity.favoritesPage);
        shadowOf(Looper.getMainLooper()).idle();
        TreeFragment favourites = (TreeFragment) screen(activity, MainActivity.favoritesPage);
        assertEquals(favourites.getTitle(), activity.getSupportActionBar().getTitle());
        // The default of -1 makes the check fail if no tab was stored.
        assertEquals(MainActivity.favoritesPage, PreferenceManager.getDefaultSharedPreferences(activity).getInt("SHOW_TAB_INDEX", -1));
        // The second start reads the same preferences, so it opens on the stored favourites tab.
        MainActivity again = start();
        assertEquals(MainActivity.favoritesPage, ((ViewPager) again.findViewById(R.id.view_pager)).getCurrentItem());

        // Back leaves a screen opened in the tab first, then the app
        FragmentContainerFragment tab = (FragmentContainerFragment) page(again, MainActivity.favoritesPage);
        Bundle args = new Bundle();
        args.putString("TreeType", "Recents");
        // Pushing a second screen gives a back stack of 2, so the tab's first screen is on the
        // stack as well.
        tab.showFragment(null, TreeFragment.class.getName(), args);
        assertEquals(2, tab.getChildFragmentManager().getBackStackEntryCount());
        // The first Back only pops the tab's stack, from 2 to 1. The second Back, with one entry
        // left, finishes the activity.
        again.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tab.getChildFragmentManager().getBackStackEntryCount());
        assertFalse(again.isFinishing());
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void settingsClearTheCacheAfterYes() throws Exception {
        MainActivity activity = start();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.settings));
        // The settings intent is captured rather than run, then built by hand below.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Preference pageSize = settings.findPreference("SET_PAGE_SIZE");
        // The page size summary must end with the select_to_change text.
        assertTrue(pageSize.getSummary().toString().endsWith(settings.getString(R.string.select_to_change)));

        File cached = new File(settings.getCacheDir(), "cached.txt");
        FileWriter w = new FileWriter(cached);
        w.write("text");
        w.close();
        Preference clear = settings.findPreference("CLEAR_CACHE");
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // No keeps the cached file. The same click followed by yes deletes it once the looper has
        // run.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(cached.exists());
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cached.exists());
    }

    @Test
    public void logoutClearsCookiesAndGoesHome() {
        MainActivity activity = start();
        // The cookie is set first, so its removal after the click can be seen.
        CookieManager.getInstance().setCookie("http://127.0.0.1/sites/demo", "FedAuth=abc");
        // The menu item with id 1000. The asserts below show it clears the cookie and starts
        // MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue(shadowOf(activity).clickMenuItem(1000));
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/sites/demo"));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
