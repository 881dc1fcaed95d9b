package com.evravex.spconnect3;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

class PageChangeListener extends ViewPager.j {
    final MainActivity activity;

    PageChangeListener(MainActivity owner) {
        super();
        activity = owner;
    }

    @Override
    public void b(int i) {
        activity.refreshTabFragments(i);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.getAppContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("SHOW_TAB_INDEX", i);
        editor.commit();

        // Adapt menu and title based on new fragment
        if (i == MainActivity.sitesPage) {
            // The fragment is found by the tag format "android:switcher:<pager id>:<position>". If
            // the page has not been created yet, the lookup returns null and this throws.
            BaseFragment2 fragment = (BaseFragment2) activity.d()
                    .a("android:switcher:" + R.id.view_pager + ":" + MainActivity.sitesPage)
                    .n()
                    .a(R.id.fragment_container);
            activity.i().b(fragment.getTitle());
            activity.i().a(fragment.getSubtitle());
            fragment.setupActionBar();
        } else if (i == MainActivity.localPage) {
            // The local page is used directly, not through a nested fragment_container, and it
            // reloads its files on every visit.
            LocalFilesFragment fragment = (LocalFilesFragment) activity.d()
                    .a("android:switcher:" + R.id.view_pager + ":" + MainActivity.localPage);
            fragment.setupActionBar();
            fragment.loadFiles();
        } else if (i == MainActivity.favoritesPage) {
            BaseFragment2 fragment = (BaseFragment2) activity.d()
                    .a("android:switcher:" + R.id.view_pager + ":" + i)
                    .n()
                    .a(R.id.fragment_container);
            activity.i().b(fragment.getTitle());
            activity.i().a(fragment.getSubtitle());
            fragment.setupActionBar();
        } else if (i == MainActivity.recentsPage) {
            BaseFragment2 fragment = (BaseFragment2) activity.d()
                    .a("android:switcher:" + R.id.view_pager + ":" + i)
                    .n()
                    .a(R.id.fragment_container);
            activity.i().b(fragment.getTitle());
            activity.i().a(fragment.getSubtitle());
            fragment.setupActionBar();
        }
    }
}
