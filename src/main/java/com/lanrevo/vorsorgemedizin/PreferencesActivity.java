/*
 * Shows a preference screen built from the XML resource id in the prefResourceID extra and
 * finishes when that id is 0. The activity writes the resource's default values and hands the id
 * to SettingsFragment. The fragment inflates the screen, fills the appCalendarID list from the
 * device calendars and sets each list or text preference's summary to its current value. While
 * resumed, it listens for changes and recomputes all summaries on each one.
 */
package com.lanrevo.vorsorgemedizin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PreferencesActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int prefResourceID = intent.getIntExtra("prefResourceID", 0);
        if (prefResourceID == 0) {
            AppUtils.finishWithInvalidParams(this);
            return;
        }

        // Defaults are written before the fragment reads settings, because both fragment helpers
        // visit only keys that already hold a stored value.
        PreferenceManager.setDefaultValues(this, prefResourceID, false);

        Bundle fragArgs = new Bundle();
        fragArgs.putInt("prefResourceID", prefResourceID);
        PreferenceFragment fragment = new SettingsFragment();
        fragment.setArguments(fragArgs);
        // The fragment replaces the activity's content view and gets the resource id through its
        // arguments bundle.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    public static class SettingsFragment extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Acts only when appCalendarID is among the stored keys. Entry values become calendar _id
         * strings, and entries become the display names at the same index. With no cursor, a
         * single value "0" labelled with the no-calendars text is offered.
         */
        public void populateCalendarEntries() {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Map<String,?> allItems = sharedPref.getAll();
            Set<?> allPrefs = allItems.entrySet();
            Iterator<?> it = allPrefs.iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) it.next();
                Preference p = findPreference((String)e.getKey());
                if (p instanceof ListPreference) {
                    ListPreference lp = (ListPreference) p;
                    if (lp.getKey().equals("appCalendarID")) {
                        Cursor calendars = AppUtils.queryCalendars(getActivity());
                        if (calendars != null) {
                            String[] cIDs = new String[calendars.getCount()];
                            String[] cNames = new String[calendars.getCount()];
                            // Each pass reads the current row and then moves, so it needs the
                            // cursor on its first row and reads getCount rows.
                            for (int i = 0; i < cIDs.length; i++) {
                                cIDs[i] = calendars.getString(calendars.getColumnIndex("_id"));
                                cNames[i] = calendars.getString(calendars.getColumnIndex("calendar_displayName"));
                                calendars.moveToNext();
                            }
                            lp.setEntryValues(cIDs);
                            lp.setEntries(cNames);
                            calendars.close();
                        }
                        // calendars not available
                        if (calendars == null) {
                            lp.setEntryValues(new String[] { "0" });
                            lp.setEntries(new String[] { getString(R.string.msg_no_calendars) });
                        }
                    }
                }

            }
        }

        /**
         * Stored keys with no preference on this screen give null from findPreference and fail
         * both instanceof checks, so they are skipped.
         */
        public void updateSummaries() {
            // display description in summary, if present
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Map<String,?> allItems = sharedPref.getAll();
            Set<?> allPrefs = allItems.entrySet();
            Iterator<?> it = allPrefs.iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) it.next();
                Preference p = findPreference((String)e.getKey());
                if (p instanceof ListPreference) {
                    p.setSummary(((ListPreference)p).getEntry());
                }
                if (p instanceof EditTextPreference) {
                    p.setSummary(((EditTextPreference)p).getText());
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            int prefResourceID = getArguments().getInt("prefResourceID", 0);
            addPreferencesFromResource(prefResourceID);
            // Calendar entries are filled before the summaries, so the appCalendarID summary can
            // find the label of the stored id.
            populateCalendarEntries();
            updateSummaries();

            // listen to "Help" click
            final Preference helpPreference = findPreference("show_help");
            // Screens without a show_help preference skip this; a click opens HelpActivity with
            // the notifications help text and returns false.
            if (helpPreference != null) {
                helpPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        HelpActivity.start(getActivity(), null, PreferencesActivity.SettingsFragment.this.getString(R.string.notifications_help_html), null);
                        return false;
                    }
                });
            }
        }

        @Override
        public void onResume() {
            // Registration pairs with the unregister in onPause, so changes are handled only while
            // the fragment is resumed.
            super.onResume();
            // Set up a listener whenever a key changes
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Unregister the listener whenever a key changes
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                String key) {
            // Every change refreshes all summaries, not only the one for the changed key.
            updateSummaries();
        }

    }
}
