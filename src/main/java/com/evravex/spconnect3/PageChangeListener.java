/*
 * Reacts to the main view pager changing tabs. It refreshes the tab fragments, saves the selected
 * index under SHOW_TAB_INDEX, and prepares the action bar for the new page. On the sites,
 * favorites and recents pages, the fragment in the child container supplies the title, subtitle
 * and menu. The local files page sets up its own action bar and reloads its files.
 */
package com.evravex.spconnect3;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    final MainActivity activity;

    PageChangeListener(MainActivity owner) {
        super();
        activity = owner;
    }

    @Override
    public void onPageSelected(int i) {
        activity.refreshTabFragments(i);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.getAppContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("SHOW_TAB_INDEX", i);
        // commit() writes synchronously, so the index is stored before the action bar work below
        // runs.
        editor.commit();

        // Adapt menu and title based on new fragment
        if (i == MainActivity.sitesPage) {
            // The tag follows the "android:switcher:" + pager id + ":" + position pattern that
            // FragmentPagerAdapter gives its pages; the page fragment and its child in
            // fragment_container must already exist for this chain to work.
            BaseFragment2 fragment = (BaseFragment2) activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + MainActivity.sitesPage)
                    .getChildFragmentManager()
                    .findFragmentById(R.id.fragment_container);
            activity.getSupportActionBar().setTitle(fragment.getTitle());
            activity.getSupportActionBar().setSubtitle(fragment.getSubtitle());
            fragment.setupActionBar();
        } else if (i == MainActivity.localPage) {
            // The local page has no child container; the page fragment itself sets up the menu and
            // loads its files.
            LocalFilesFragment fragment = (LocalFilesFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + MainActivity.localPage);
            fragment.setupActionBar();
            fragment.loadFiles();
        } else if (i == MainActivity.favoritesPage) {
            // Here the tag uses i, which equals favoritesPage in this branch, so it builds the
            // same tag as the sites branch does for its own page.
            BaseFragment2 fragment = (BaseFragment2) activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + i)
                    .getChildFragmentManager()
                    .findFragmentById(R.id.fragment_container);
            activity.getSupportActionBar().setTitle(fragment.getTitle());
            activity.getSupportActionBar().setSubtitle(fragment.getSubtitle());
            fragment.setupActionBar();
        } else if (i == MainActivity.recentsPage) {
            BaseFragment2 fragment = (BaseFragment2) activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + i)
                    .getChildFragmentManager()
                    .findFragmentById(R.id.fragment_container);
            activity.getSupportActionBar().setTitle(fragment.getTitle());
            activity.getSupportActionBar().setSubtitle(fragment.getSubtitle());
            fragment.setupActionBar();
        }
    }
}
