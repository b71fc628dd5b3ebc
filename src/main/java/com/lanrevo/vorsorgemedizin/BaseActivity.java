package com.lanrevo.vorsorgemedizin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.lanrevo.vorsorgemedizin.billing.BillingHelper;

/**
 * Base of the app's screens: keeps the purchase state, the unsaved-changes and interaction flags,
 * the result of the last permission request and the time the app was last used.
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
    /** True between onResume and onPause. */
    boolean isInteractive = false;
    BillingHelper billingHelper;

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
    protected void onResume() {
        super.onResume();
        isInteractive = true;
        // AlarmReceiver compares this with System.currentTimeMillis().
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong("prgLastUsedTS", System.currentTimeMillis()).apply();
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
