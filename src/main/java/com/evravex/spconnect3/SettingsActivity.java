/*
 * Preference screen for the app settings. onCreate loads the preferences XML and limits the
 * first-day-of-week choices to the locale's names for Sunday, Monday and Saturday. onPostCreate
 * adds a Toolbar with one of two layout strategies chosen by SDK level. onResume refreshes the
 * summaries, registers a change listener that onPause removes, and wires the clear-cache
 * preference. Dialog 1 asks for confirmation before the cache is cleared.
 */
package com.evravex.spconnect3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.apache.commons.lang3.StringUtils;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class SettingsActivity extends PreferenceActivity {

    private SharedPreferences prefs;
    private Preference.OnPreferenceClickListener clearCacheListener;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

        addPreferencesFromResource(R.xml.preferences);

        ListPreference firstDay = (ListPreference)findPreference("SET_CALENDAR_FIRST_DAY_OF_WEEK");

        // getWeekdays is indexed by the Calendar day constants, so those constants pick the names.
        // ListPreference pairs entries with the entry values from the XML by index, so these three
        // names must stay in the same order as those values.
        String[] weekdays = DateFormatSymbols.getInstance().getWeekdays();

        String[] days = new String[3];
        days[0] = weekdays[Calendar.SUNDAY];
        days[1] = weekdays[Calendar.MONDAY];
        days[2] = weekdays[Calendar.SATURDAY];

        firstDay.setEntries(days);
    }

    protected Dialog onCreateDialog(int id)
    {
        AlertDialog alertDialog = null;

        AlertDialog.Builder builder;
        switch (id)
        {
            // Dialog 1 is the clear-cache confirmation: Yes goes to SettingsResetConfirmListener,
            // No to SettingsDialogNoOpListener, and any other id returns null.
            case 1:
                builder = new AlertDialog.Builder(this);
                alertDialog = builder.setTitle(getString(R.string.clear_file_cache)).setIcon(0).setMessage(getString(R.string.clear_file_cache_body)).setCancelable(true).setPositiveButton(getString(R.string.yes), new SettingsResetConfirmListener(this)).setNegativeButton(getString(R.string.no), new SettingsDialogNoOpListener(this)).create();
                break;
        }

        return alertDialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // android.R.id.home is the Up arrow and just closes the screen; the app's own
            // R.id.home item starts MainActivity and clears the activities above it.
            case android.R.id.home:
                finish();
                return true;
            case R.id.home:
                Intent homeIntent = new Intent(this, MainActivity.class);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;


    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        Toolbar bar;
        // From SDK 14 on, the screen climbs three parents from the list to reach a LinearLayout
        // and inserts the toolbar at the top of it, which relies on the framework's view nesting.
        // Older versions rebuild the content frame instead, padding the list by the toolbar
        // height.
        if (Build.VERSION.SDK_INT >= 14) {
            LinearLayout root = (LinearLayout)findViewById(android.R.id.list).getParent().getParent().getParent();
            bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
            root.addView(bar, 0); // insert at top
        } else {
            ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
            ListView content = (ListView) root.getChildAt(0);

            root.removeAllViews();

            bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);

            int height;
            TypedValue tv = new TypedValue();
            // The height comes from the theme's actionBarSize when that attribute resolves;
            // otherwise the bar's own current height is used.
            if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
            {
                height = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
            }else{
                height = bar.getHeight();
            }

            content.setPadding(0, height, 0, 0);

            root.addView(content);
            // The bar is added after the list so it is drawn over the list's padded top area.
            root.addView(bar);
        }

        bar.setNavigationOnClickListener(new ToolbarNavigationListener(this));
    }

    /**
     * Pairs with the registration in onResume, which creates a new listener object each time the
     * screen resumes.
     */
    protected void onPause() {
        super.onPause();

        if (this.preferenceListener != null)
        {
            this.prefs.unregisterOnSharedPreferenceChangeListener(this.preferenceListener);
        }
    }


    protected void onResume()
    {
        super.onResume();

        updateUserAgentSummary();
        updatePageSizeSummary();
        updateFirstDayOfWeekSummary();

        // The sync interval summary is refreshed on resume only while MyApp.resetSettings is set;
        // refresh updates it unconditionally.
        if (MyApp.resetSettings)
        {
            updateSyncIntervalSummary();
        }

        this.preferenceListener = new SettingsChangeListener(this);
        this.prefs.registerOnSharedPreferenceChangeListener(this.preferenceListener);

        this.clearCacheListener = new ClearCacheClickListener(this);
        Preference clearCachePreference = findPreference("CLEAR_CACHE");
        clearCachePreference.setOnPreferenceClickListener(this.clearCacheListener);
    }

    /**
     * Formats the chosen cache size value into the summary string resource.
     */
    final void updateCacheSizeSummary()
    {
        ListPreference preference = (ListPreference)findPreference("SET_CACHE_SIZE");
        preference.setSummary(String.format(getString(R.string.preference_cache_size_summary), preference.getValue()));
    }

    final void updateFirstDayOfWeekSummary()
    {
        ListPreference preference = (ListPreference)findPreference("SET_CALENDAR_FIRST_DAY_OF_WEEK");
        // Stored values "Sunday", "Monday" and "Saturday" map to the locale's day names, and any
        // other value falls back to the localized Sunday through days[0]. For example, "Monday"
        // under a French locale shows "lundi".
        String value = preference != null ? preference.getValue() : "Sunday";

        String[] weekdays = DateFormatSymbols.getInstance().getWeekdays();

        String[] days = new String[3];
        String day = null;
        days[0] = weekdays[Calendar.SUNDAY];
        days[1] = weekdays[Calendar.MONDAY];
        days[2] = weekdays[Calendar.SATURDAY];
        day = days[0];

        if (StringUtils.equals(value, "Sunday"))
        {
            day = weekdays[Calendar.SUNDAY];
        }
        else if (StringUtils.equals(value, "Monday"))
        {
            day = weekdays[Calendar.MONDAY];
        }
        else if (StringUtils.equals(value, "Saturday"))
        {
            day = weekdays[Calendar.SATURDAY];
        }

        Log.v("SettingsActivity", "fistDayOfWeek = " + day);

        preference.setSummary(String.format("%s. %s", day, getString(R.string.select_to_change)));
    }

    final void clearCache()
    {
        // Clears the cache through the app helper.
        MyApp.getHelper().clear();
        Preference clearCache = findPreference("CLEAR_CACHE");
    }

    /**
     * Shows the stored settings again after a reset, with every summary brought up to date.
     */
    final void refresh()
    {
        updateUserAgentSummary();
        updatePageSizeSummary();
        updateFirstDayOfWeekSummary();
        updateCacheSizeSummary();
        updateSyncIntervalSummary();
    }

    final void updateSyncIntervalSummary()
    {
        ListPreference preference = (ListPreference)findPreference("SET_OFFLINE_SYNC_INTERVAL");
        String value = preference.getValue();

        // The stored value "6000" selects the manual-sync summary; every other value is formatted
        // into the interval summary.
        if (StringUtils.equals(value, "6000"))
        {
            preference.setSummary(getString(R.string.preference_offline_manual_sync_interval_summary));
        }
        else
        {
            preference.setSummary(String.format(getString(R.string.preference_offline_sync_interval_summary), value));
        }
    }


    final void updatePageSizeSummary()
    {
        ListPreference preference = (ListPreference)findPreference("SET_PAGE_SIZE");
        preference.setSummary(String.format("%s. %s", preference.getValue(), getString(R.string.select_to_change)));
    }

    /**
     * The same default string serves as the fallback when the key is unset and as the edit field's
     * hint; an empty stored value shows a prompt asking for input instead.
     */
    final void updateUserAgentSummary()
    {
        String userAgent = this.prefs.getString("USER_AGENT", "Microsoft Office Mobile");

        EditTextPreference preference = (EditTextPreference)findPreference("USER_AGENT");
        if (preference != null)
        {
            preference.getEditText().setHint("Microsoft Office Mobile");
            if (StringUtils.isEmpty(userAgent))
            {
                preference.setSummary("No User-Agent is specifed. Please enter a value.");
            }
            else
            {
                preference.setSummary(userAgent);
            }
        }
    }
}
