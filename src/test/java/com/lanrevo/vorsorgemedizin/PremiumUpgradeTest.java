/*
 * Robolectric tests of the PremiumUpgrade screen and of how the stored purchase state decides
 * whether the home grid's medications cell opens its screen. Each test starts from
 * TestData.resetDatabase and sometimes marks the app paid or picks a 40-year-old user. It then
 * builds the activity through openUpgrade, which drains the main looper so dialogs and posted work
 * exist before anything is asserted. Unpaid, the screen shows the not-installed heading and a
 * visible toolbar, and a purchase attempt fails without changing the state. Paid, the toolbar is
 * gone, no dialog appears and the medications cell opens MedicationTTListActivity.
 */
package com.lanrevo.vorsorgemedizin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The premium upgrade screen with the billing stand-in, and the purchase check. */
@RunWith(RobolectricTestRunner.class)
public class PremiumUpgradeTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so the purchase flag and any user set by one test come from
        // TestData.resetDatabase again in the next.
        TestData.resetDatabase();
    }

    private static PremiumUpgrade openUpgrade() {
        PremiumUpgrade upgrade = Robolectric.buildActivity(PremiumUpgrade.class).setup().get();
        // Runs the work the activity queued during setup, so the error dialog and the heading text
        // are in place when a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return upgrade;
    }

    private static String text(PremiumUpgrade upgrade) {
        return ((TextView) upgrade.findViewById(R.id.premium_upgrade_text)).getText().toString();
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no dialog has been shown, which the paid test relies on; without the
        // check, the paid case would dereference null.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Taps the home grid's medications cell; returns the screen it opened, or null. */
    private static Intent tapMedications() {
        HomeGridActivity home = TestData.startHome();
        View cell = TestData.homeCell(home, R.string.medications);
        // Reads the icon before the click so the assertion below can tie the drawn icon to what
        // the tap does.
        int icon = shadowOf(((ImageView) cell.findViewById(R.id.grid_elem_image)).getDrawable()).getCreatedFromResId();
        cell.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        // Unpaid, no screen starts, next is null and the cell must have shown
        // medications_inactive; paid, an intent exists and the icon must be medications.
        assertEquals(next == null ? R.drawable.medications_inactive : R.drawable.medications, icon);
        return next;
    }

    @Test
    public void showsNotInstalledHeadingAndPriceError() {
        PremiumUpgrade upgrade = openUpgrade();
        // Passing the text as the failure message shows the actual heading when the prefix check
        // fails.
        assertTrue(text(upgrade), text(upgrade).startsWith(upgrade.getString(R.string.pr_upgrade_not_inst)));
        assertTrue(text(upgrade).contains("unlocks all features"));
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.premium_upgrade_toolbar).getVisibility());
        // Without a purchase, the price-display error is the latest dialog right after the screen
        // opens.
        assertEquals(upgrade.getString(R.string.err_pr_upgrade_price_disp), latestMessage());
    }

    @Test
    public void failedPurchaseLeavesItUnpaid() {
        TestData.chooseNewUser(40);
        PremiumUpgrade upgrade = openUpgrade();
        ((ViewGroup) upgrade.findViewById(R.id.premium_upgrade_toolbar)).getChildAt(0).performClick();
        // Lets the purchase attempt finish so its failure dialog is the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The upgrade failed: No app store is available here", latestMessage());
        // A failed attempt must leave the persisted state at PR_NOT_PURCHASED.
        assertEquals(BaseActivity.PurchaseState.PR_NOT_PURCHASED,
                BaseActivity.getPurchaseState(RuntimeEnvironment.getApplication()));

        // Opened again, it still offers the purchase.
        PremiumUpgrade again = openUpgrade();
        assertTrue(text(again).startsWith(again.getString(R.string.pr_upgrade_not_inst)));
        assertEquals(View.VISIBLE, again.findViewById(R.id.premium_upgrade_toolbar).getVisibility());

        // While unpaid, tapping the cell starts nothing and shows the premium-feature message
        // instead.
        assertNull(tapMedications());
        assertEquals(upgrade.getString(R.string.msg_premium_feature), latestMessage());
    }

    @Test
    public void purchasedShowsInstalledAndOpensPremiumItems() {
        TestData.setPaid();
        TestData.chooseNewUser(40);
        PremiumUpgrade upgrade = openUpgrade();
        assertTrue(text(upgrade).startsWith(upgrade.getString(R.string.pr_upgrade_inst)));
        assertEquals(View.GONE, upgrade.findViewById(R.id.premium_upgrade_toolbar).getVisibility());
        // Paid, no dialog is shown at all, so the price error appears only before a purchase.
        assertNull(latestMessage());

        // Here tapMedications returns an intent, so its check expects the active medications icon.
        assertEquals(MedicationTTListActivity.class.getName(), tapMedications().getComponent().getClassName());
    }
}
