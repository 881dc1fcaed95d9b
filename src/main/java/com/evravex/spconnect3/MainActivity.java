package com.evravex.spconnect3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The app's home: a pager with four tabs (the saved sites, the local store, favourites and
 * recents) under a row of their titles. Each tab but the local one is a container that keeps its
 * own stack of screens; Back walks back through the stack of the tab shown before it leaves the
 * app.
 */
public class MainActivity extends BaseActivity {

    // pager positions of the tabs
    public static int sitesPage = 0;
    public static int localPage = 1;
    public static int favoritesPage = 2;
    public static int recentsPage = 3;

    private ViewPager viewPager;
    private ViewGroup tabs;
    private PageChangeListener pageChangeListener;
    // the files another app shares into this one; the sites tab then copies them (mode 1)
    private ArrayList<Uri> copyToUris;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        Intent intent = getIntent();
        // A single shared file is wrapped in a list so the sites tab takes one shape for both
        // actions. SEND without a stream leaves copyToUris null, and the app opens as usual.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            copyToUris = new ArrayList<Uri>();
            copyToUris.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            // A missing extra gives null here, which also means an ordinary start.
            copyToUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // All four tabs stay made, so each keeps its screens and PageChangeListener always finds
        // the page it looks up.
        viewPager.setOffscreenPageLimit(3);
        TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        // A title per tab; a tap shows its tab.
        tabs = (ViewGroup) findViewById(R.id.tabs);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = (TextView) getLayoutInflater().inflate(R.layout.main_tab, tabs, false);
            tab.setText(adapter.getPageTitle(i));
            tab.setOnClickListener(new TabClickListener(i));
            tabs.addView(tab);
        }

        // Back to the tab shown last (PageChangeListener stores it on every change); shared files
        // start in the sites tab.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored index comes from PageChangeListener; ViewPager clamps a value outside 0..3 to
        // the nearest tab. With false there is no scroll animation.
        viewPager.setCurrentItem(copyToUris != null ? sitesPage : prefs.getInt("SHOW_TAB_INDEX", sitesPage), false);

        // The listener is added after the first setCurrentItem, so that jump never reaches it;
        // ShowPageRunnable applies it once instead.
        pageChangeListener = new PageChangeListener(this);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // The pages are made at the pager's first layout; then the tab shown sets the action bar
        // and the menu as on a tab change.
        viewPager.post(new ShowPageRunnable());
    }

    /**
     * The tab at position is marked as shown, and only its screens show their options menu (the
     * screens of every tab are created, and a fragment's children add their menu items whatever
     * their parent's menu visibility); the menu is then rebuilt. A tree shown on the tab (favourites
     * or recents) reloads from the store, which the other tabs add to.
     */
    public void refreshTabFragments(int position) {
        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            // The tab titles were added in pager order, so child i of tabs is the title of page i.
            tabs.getChildAt(i).setSelected(i == position);
            Fragment page = fm.findFragmentByTag(pageTag(i));
            if (page != null && page.isAdded()) {
                for (Fragment screen : page.getChildFragmentManager().getFragments()) {
                    screen.setMenuVisibility(i == position);
                }
                Fragment shown = page.getChildFragmentManager().findFragmentById(R.id.fragment_container);
                if (i == position && shown instanceof TreeFragment) {
                    ((TreeFragment) shown).refresh();
                }
            }
        }
        // Rebuilt after the loop so the menu is collected with the new visibilities.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        if (!popTabBackStack()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The logout item (1000) the screens of a web-signed-in site add: every WebView cookie is
        // cleared and the home screen starts again, as BaseActivity2 does.
        if (item.getItemId() == 1000) {
            // Only WebView cookies go. The HTTP sessions kept in MyApp are untouched and keep
            // their own cookie stores.
            CookieManager.getInstance().removeAllCookie();
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow shows when the tab has a screen to go back to (BaseFragment2.setupActionBar).
        popTabBackStack();
        return true;
    }

    /**
     * Goes back one screen in the tab shown. The first screen of a tab is on the tab's stack as
     * well (FragmentContainerFragment.showFragment), so there is nothing to pop with one entry.
     */
    private boolean popTabBackStack() {
        Fragment page = getSupportFragmentManager().findFragmentByTag(pageTag(viewPager.getCurrentItem()));
        if (page != null && page.isAdded()) {
            FragmentManager fm = page.getChildFragmentManager();
            // More than one entry is needed because the first screen is on the stack too; popping
            // it would leave the tab empty.
            if (fm.getBackStackEntryCount() > 1) {
                fm.popBackStack();
                return true;
            }
            // In a favourites folder, Back goes up to the folder above it (TreeFragment.onDataChanged).
            Fragment screen = fm.findFragmentById(R.id.fragment_container);
            // At the root folder getParent() is null, and Back then falls through to leaving the
            // app.
            if (screen instanceof TreeFragment && ((TreeFragment) screen).currentFolder.getParent() != null) {
                ((TreeFragment) screen).onDataChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * The tag FragmentPagerAdapter gives the page at position.
     */
    private static String pageTag(int position) {
        // FragmentPagerAdapter builds this tag from the pager's view id and getItemId, which
        // defaults to the position. Overriding getItemId in TabsAdapter would make every lookup
        // here return null.
        return "android:switcher:" + R.id.view_pager + ":" + position;
    }

    class TabClickListener implements View.OnClickListener {
        final int position;

        TabClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem(position);
        }
    }

    class ShowPageRunnable implements Runnable {
        @Override
        public void run() {
            // The post can run after the activity has been finished; nothing is shown then.
            if (!isFinishing()) {
                // pageChangeListener is set in onCreate before this runnable is posted, so it is
                // never null here.
                pageChangeListener.onPageSelected(viewPager.getCurrentItem());
            }
        }
    }

    /**
     * The four tabs, each handed its position as "view_page_index"; the sites tab copies the
     * shared files, if any.
     */
    class TabsAdapter extends FragmentPagerAdapter {

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putInt("view_page_index", position);
            if (position == sitesPage) {
                args.putInt("mode", copyToUris != null ? 1 : 0);
                args.putParcelableArrayList("CopyToUri", copyToUris);
                // FragmentPagerAdapter calls getItem only when no page with the tag exists. A page
                // restored after recreation keeps the arguments it was first made with.
                return FragmentContainerFragment.newInstance(SiteListFragment.class.getName(), args);
            } else if (position == localPage) {
                LocalFilesFragment fragment = new LocalFilesFragment();
                fragment.setArguments(args);
                return fragment;
            } else {
                // Every position past the local tab is favourites or recents; getCount keeps
                // positions at 3 or below.
                args.putString("TreeType", position == favoritesPage ? "Favourites" : "Recents");
                return FragmentContainerFragment.newInstance(TreeFragment.class.getName(), args);
            }
        }

        @Override
        public int getCount() {
            // Must match the four position fields and getPageTitle; the title row in onCreate is
            // built from this count.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == sitesPage) {
                return getString(R.string.sites);
            } else if (position == localPage) {
                return getString(R.string.local_files);
            } else if (position == favoritesPage) {
                return getString(R.string.favorites);
            }
            return getString(R.string.recent);
        }
    }
}
