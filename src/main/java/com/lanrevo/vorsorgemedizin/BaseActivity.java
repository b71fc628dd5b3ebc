package com.lanrevo.vorsorgemedizin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.lanrevo.vorsorgemedizin.billing.BillingHelper;

/**
 * Base of the app's screens: keeps the purchase state, the unsaved-changes and interaction flags,
 * the result of the last permission request and the time the app was last used. It applies the
 * chosen language and font size, asks for the current user's password (login check) and holds the
 * options menu: the users to choose from and the app-wide screens.
 */
public class BaseActivity extends AppCompatActivity {

    enum PurchaseState {PR_PURCHASE_IN_PROGRESS, PR_PURCHASED, PR_NOT_PURCHASED, SETUP_FAIL}

    /** Default-SharedPreferences key of the purchase state, holding a PurchaseState name. */
    static final String PREF_PURCHASE_STATE = "purchaseState";

    /** Set by edit screens and the listeners below when the form differs from the stored data. */
    boolean hasUnsavedChanges = false;
    /** True once the user has touched this screen, so changes made while loading don't count. */
    boolean userInteracted = false;
    /** Whether every permission of the last request was granted. */
    boolean permissionsGranted = false;
    /** When true, a denied permission request closes the screen. */
    boolean finishOnDenied = false;
    /** Switched off while a backup is being restored. */
    boolean loginCheckEnabled = true;
    /** True between the end of onResume (onPostResume) and onPause, so code run by onResume sees false. */
    boolean isInteractive = false;
    BillingHelper billingHelper;

    /** Menu groups: the users of table user, and the app-wide screens. */
    private static final int MENU_GROUP_USERS = 1;
    private static final int MENU_GROUP_SCREENS = 2;

    /** Id of the user whose password was last entered correctly in this run of the app. */
    static int checkedUserId = 0;

    /**
     * Reads the purchase state from the default preferences; a missing or unknown value counts as
     * not purchased.
     */
    static PurchaseState getPurchaseState(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PURCHASE_STATE, PurchaseState.PR_NOT_PURCHASED.name());
        try {
            return PurchaseState.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PurchaseState.PR_NOT_PURCHASED;
        }
    }

    PurchaseState getState() {
        return getPurchaseState(this);
    }

    void setState(PurchaseState state) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(PREF_PURCHASE_STATE, state.name()).apply();
    }

    /** Overridden by the edit screens; the base has nothing to save. */
    void saveClicked(View v) {
    }

    void openActivityInBackground(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both before super.onCreate, so the screen is built with them.
        AppUtils.setLocale(AppUtils.getLanguageCode(), this);
        AppUtils.applyFontSizeTheme(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AlarmReceiver compares this with System.currentTimeMillis().
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong("prgLastUsedTS", System.currentTimeMillis()).apply();

        // Login check: a password-protected current user not yet checked in this run is asked for.
        final User user = User.getCurrentUser();
        if (loginCheckEnabled && user != null && user.getPassword().length() > 0
                && user.getId() != checkedUserId) {
            AppUtils.showPasswordDialog(user, this, new Runnable() {
                @Override
                public void run() {
                    checkedUserId = user.getId();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /** Fills the menu afresh each time it opens: the users (the current one checked), then the screens. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        User current = User.getCurrentUser();
        Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT _id, TRIM(IFNULL(first_name, '') || ' ' || IFNULL(last_name, '')) AS name"
                        + " FROM user ORDER BY name, _id", null);
        while (cursor.moveToNext()) {
            menu.add(MENU_GROUP_USERS, cursor.getInt(0), Menu.NONE, cursor.getString(1))
                    .setChecked(current != null && current.getId() == cursor.getInt(0));
        }
        cursor.close();
        menu.setGroupCheckable(MENU_GROUP_USERS, true, true);

        // The title's string id is the item id.
        int[] screens = {R.string.lbl_settings, R.string.export_users_data, R.string.import_users_data,
                R.string.cleanup, R.string.premium_upgrade, R.string.lbl_users_menu_update};
        for (int screen : screens) {
            menu.add(MENU_GROUP_SCREENS, screen, Menu.NONE, screen);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == MENU_GROUP_USERS) {
            chooseUser(item);
            return true;
        }
        Intent intent = null;
        int id = item.getItemId();
        if (id == R.string.lbl_settings)
            intent = new Intent(this, PreferencesActivity.class).putExtra("prefResourceID", R.xml.app_preferences);
        if (id == R.string.export_users_data)
            intent = new Intent(this, ExportUsersDataActivity.class);
        if (id == R.string.import_users_data)
            intent = new Intent(this, ImportUsersDataActivity.class);
        if (id == R.string.cleanup)
            intent = new Intent(this, CleanupActivity.class);
        if (id == R.string.premium_upgrade)
            intent = new Intent(this, PremiumUpgrade.class);
        if (id == R.string.lbl_users_menu_update)
            intent = new Intent(this, UpdateActivity.class);
        if (intent == null)
            return super.onOptionsItemSelected(item);
        startActivity(intent);
        return true;
    }

    /**
     * Makes the user of the menu item the current one. A user with a password must enter it first,
     * unless it is the current user and was checked already; cancel leaves no user chosen.
     */
    private void chooseUser(final MenuItem item) {
        final User user = new User().loadFromDatabase(item.getItemId());
        if (user == null)
            return;
        User current = User.getCurrentUser();
        if (user.getPassword().length() == 0
                || (current != null && current.getId() == user.getId() && checkedUserId == user.getId())) {
            User.setCurrentUser(user);
            return;
        }
        AppUtils.showPasswordDialog(user, this, new Runnable() {
            @Override
            public void run() {
                User.setCurrentUser(user);
                checkedUserId = user.getId();
            }
        });
    }

    /** Runs when a password dialog ends, whatever the answer; the home grid refreshes. */
    void passwordDialogEnded() {
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        isInteractive = true;
    }

    @Override
    protected void onPause() {
        isInteractive = false;
        super.onPause();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        userInteracted = true;
    }

    /**
     * With unsaved changes (edit screens route their save button here then), asks whether to save
     * them: yes runs saveClicked, no closes the screen without saving.
     */
    @Override
    public void onBackPressed() {
        if (!hasUnsavedChanges) {
            super.onBackPressed();
            return;
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) saveClicked(null);
                else finish();
            }
        };
        new AlertDialog.Builder(this).setMessage(R.string.msg_save_changes)
                .setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) allGranted = false;
        }
        permissionsGranted = allGranted;
        if (!allGranted && finishOnDenied) finish();
    }

    private void markChanged() {
        if (userInteracted) hasUnsavedChanges = true;
    }

    /** Marks the form changed when the user edits a text. */
    public class TextChangeListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            markChanged();
        }
    }

    /** Marks the form changed when the user ticks a check box. */
    public class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            markChanged();
        }
    }

    /** Marks the form changed when the user picks a radio button. */
    public class RadioCheckedListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            markChanged();
        }
    }

    /** Marks the form changed when the user picks a spinner item. */
    public class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            markChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
