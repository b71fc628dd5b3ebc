/*
 * Shows the premium upgrade description, fetches and shows the upgrade price, and runs the in-app
 * purchase when the user taps buy. onCreate reads the stored purchase state and builds the heading
 * from it. Only when no purchase is done or pending does it show the toolbar and set up iabHelper,
 * which queries the inventory and passes the price to showPrice. buyClicked sets up a second
 * helper, starts the purchase flow, and records each outcome through setState. The purchase answer
 * comes back through onActivityResult, and UI updates from billing callbacks are posted through a
 * Handler created in onCreate.
 */
package com.lanrevo.vorsorgemedizin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.lanrevo.vorsorgemedizin.billing.BillingHelper;
import com.lanrevo.vorsorgemedizin.billing.BillingResult;
import com.lanrevo.vorsorgemedizin.billing.Inventory;
import com.lanrevo.vorsorgemedizin.billing.Purchase;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PremiumUpgrade extends BaseActivity {
    /**
     * Created in onCreate, so posted runnables run on the thread that ran onCreate; showPrice and
     * the purchase listener use it for view and state changes.
     */
    private Handler handler;
    /**
     * Used only for the price query from onCreate; it is released in onDestroy when it exists.
     */
    private BillingHelper iabHelper;
    private TextView priceText;

    /**
     * A null price shows an error message, and any other value appends the price text under the
     * description.
     */
    private void showPrice(final String price) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (price == null)
                    AppUtils.showMessage(getString(R.string.err_pr_upgrade_price_disp), PremiumUpgrade.this);
                else {
                    // Appends two line breaks and the pr_upgrade_price text with #price# replaced,
                    // so a price "4,99 €" puts "4,99 €" where #price# sits.
                    priceText.setText(priceText.getText() + "\n\n" +
                            getString(R.string.pr_upgrade_price).
                                    replace("#price#", price));
                }
            }
        });
    }

    public void buyClicked(View view) {
        // The public key is kept Base64-encoded and decoded to a UTF-8 string before BillingHelper
        // gets it.
        String publicKey = new String(Base64.decode("TUlJQklqQU5CZ2txaGtpRzl3MEJBUUVGQUFPQ0FROEFNSUlCQ2dLQ0FRRUFrSkQyWE5kYW5EZ21vQ0lCdG5lVmRTMGRsQUprR211eCtJN1ZvVWRaQUF5VkF5RzNYc0xRaWhsTktodlEzU09vVEl3MGRHcWNwcS9pVkl4T0F3eUc1VThyaHdXbjYwRFM5SmIyVmhqdzIvMkFnTVM2RzRPOGRyTy9BTXZXZ2MxczRpVk1PY2J4ZWdpY1djRHh4QTI3WWhRWWlkd3BkdS91Tzk5UTdGTExOMnlNVEpxN2IrNnpZamZDRjcyTGZrc05pdjVENUV2ekg0TVRRYWpYTHhNd0s1dkV5STJ4dldUbHJZd3hCSGgzaytqQVJBVWlnYmw4Snl3dmZyZFBzN1NiUGIxQXRPUlFqWWlTVDdLYUhYTzF1dmVYaVJPdVNDYXRHUnlNckx0Z2pZdVp2UVBCMTJYbzVQbjhYMm1nQTMvY3ZuRUtJdnd3empDek5lbjIwcVBlQXdJREFRQUI=", Base64.DEFAULT), StandardCharsets.UTF_8);
        billingHelper = new BillingHelper(this, publicKey);
        billingHelper.startSetup(new BillingHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(BillingResult result) {
                String template, errParam;
                // On successful setup the state becomes PR_PURCHASE_IN_PROGRESS before the flow
                // starts, so reopening this screen meanwhile takes the automatedCall branch in
                // onCreate.
                if (result.isSuccess()) {
                    setState(PurchaseState.PR_PURCHASE_IN_PROGRESS);
                    BillingHelper.OnPurchaseFinishedListener buyFinishedListener = new BillingHelper.OnPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(final BillingResult result, Purchase info) {
                            // A failure resets the state to not purchased and shows the result text.
                            // The premium_upgrade SKU marks the purchase done. Any other SKU resets
                            // the state to not purchased.
                            if (result.isFailure()) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setState(PurchaseState.PR_NOT_PURCHASED);
                                        AppUtils.showMessage(getString(R.string.err_pr_upgrade).replace("#err_msg#", result.toString()), PremiumUpgrade.this);
                                    }
                                });
                            } else if (info.getSku().equals("premium_upgrade")) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // After success the dialog's action ends the whole process
                                        // with System.exit(0), and the app restarts from scratch
                                        // on next launch.
                                        setState(PurchaseState.PR_PURCHASED);
                                        AppUtils.showDialog(null, getString(R.string.msg_pr_upgrade_succ), PremiumUpgrade.this, new Runnable() {
                                            @Override
                                            public void run() {
                                                System.exit(0);
                                            }
                                        });
                                    }
                                });
                            } else {
                                // Reached when the purchase succeeds for a SKU other than
                                // premium_upgrade; it is treated like a failure and shows the same
                                // message.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setState(PurchaseState.PR_NOT_PURCHASED);
                                        AppUtils.showMessage(getString(R.string.err_pr_upgrade).replace("#err_msg#", result.toString()), PremiumUpgrade.this);
                                    }
                                });
                            }
                        }
                    };
                    // The request code 1234 and the listener go to billingHelper, and the result
                    // arrives later through onActivityResult.
                    try {
                        if (billingHelper != null)
                            billingHelper.launchPurchaseFlow(PremiumUpgrade.this, "premium_upgrade", 1234,
                                    buyFinishedListener, "VGF2YXN6aSBzesOpbCB2aXpldCDDoXJhc3p0");
                        // Returning here skips the shared error message at the end, which only the
                        // exception and setup-failure branches reach.
                        return;
                    } catch (BillingHelper.BillingException e) {
                        // A flow that cannot start resets the state and fills template and
                        // errParam for the message below.
                        setState(PurchaseState.PR_NOT_PURCHASED);
                        template = getString(R.string.err_pr_upgrade);
                        errParam = e.getLocalizedMessage();
                    }
                } else {
                    // SETUP_FAIL is kept apart from PR_NOT_PURCHASED, and the message uses
                    // err_setup_iab with the result text.
                    setState(PurchaseState.SETUP_FAIL);
                    template = getString(R.string.err_setup_iab);
                    errParam = result.toString();
                }
                // Both error branches meet here: the #err_msg# placeholder in the chosen template
                // is replaced by the exception text or the setup result.
                AppUtils.showMessage(template.replace("#err_msg#", errParam), PremiumUpgrade.this);
            }
        });
    }

    public void cancelClicked(View view) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper gets the first chance to consume the result; only results it does not
        // handle reach the default activity handling.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler=new Handler();
        setContentView(R.layout.premium_upgrade);
        priceText = findViewById(R.id.premium_upgrade_text);
        setTitle(R.string.premium_upgrade);

        // Purchase already completed or still in progress.
        final boolean automatedCall = getState() == PurchaseState.PR_PURCHASED ||
                getState() == PurchaseState.PR_PURCHASE_IN_PROGRESS;

        // The heading is red HTML built from pr_upgrade_inst or pr_upgrade_not_inst, followed by
        // the description, and is rendered through Html.fromHtml.
        String desc = "<h1><span style='color:red'>" + getString(automatedCall?
                R.string.pr_upgrade_inst:R.string.pr_upgrade_not_inst) + "</span></h1>" +
                getString(R.string.premium_upgrade_desc);
        priceText.setText(Html.fromHtml(desc));

        if (!automatedCall) {
            findViewById(R.id.premium_upgrade_toolbar).setVisibility(View.VISIBLE);
            // Any exception while creating or setting up the helper turns into the price error
            // message instead of closing the screen.
            try {
                iabHelper = new BillingHelper(this,
                        new String(Base64.decode("TUlJQklqQU5CZ2txaGtpRzl3MEJBUUVGQUFPQ0FROEFNSUlCQ2dLQ0FRRUFrSkQyWE5kYW5EZ21vQ0lCdG5lVmRTMGRsQUprR211eCtJN1ZvVWRaQUF5VkF5RzNYc0xRaWhsTktodlEzU09vVEl3MGRHcWNwcS9pVkl4T0F3eUc1VThyaHdXbjYwRFM5SmIyVmhqdzIvMkFnTVM2RzRPOGRyTy9BTXZXZ2MxczRpVk1PY2J4ZWdpY1djRHh4QTI3WWhRWWlkd3BkdS91Tzk5UTdGTExOMnlNVEpxN2IrNnpZamZDRjcyTGZrc05pdjVENUV2ekg0TVRRYWpYTHhNd0s1dkV5STJ4dldUbHJZd3hCSGgzaytqQVJBVWlnYmw4Snl3dmZyZFBzN1NiUGIxQXRPUlFqWWlTVDdLYUhYTzF1dmVYaVJPdVNDYXRHUnlNckx0Z2pZdVp2UVBCMTJYbzVQbjhYMm1nQTMvY3ZuRUtJdnd3empDek5lbjIwcVBlQXdJREFRQUI=", Base64.DEFAULT), StandardCharsets.UTF_8));
                iabHelper.startSetup(new BillingHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(BillingResult result) {
                        if (result.isSuccess())
                            try {
                                // Only premium_upgrade is asked for, and the listener reads its
                                // price from the returned inventory.
                                List<String> moreSkus = new ArrayList<>();
                                moreSkus.add("premium_upgrade");
                                iabHelper.queryInventoryAsync(true, moreSkus, null,
                                        new BillingHelper.InventoryFinishedListener() {
                                            @Override
                                            public void onQueryInventoryFinished(BillingResult result,
                                                                                 Inventory inventory) {
                                                // A failed query gives a null price, which showPrice
                                                // turns into an error message.
                                                String price=result.isSuccess()?
                                                        inventory.getPurchase("premium_upgrade").getPrice():null;
                                                showPrice(price);
                                            }
                                        });
                                // Returning here skips the showPrice(null) below, which runs after
                                // failed setup or a query that throws.
                                return;
                            } catch (Exception ignored) {
                            }
                        // Price could not be fetched: show an error message instead.
                        showPrice(null);
                    }
                });
            } catch (Exception ignored) {
                showPrice(null);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // iabHelper stays null when onCreate skipped the price query, so the check avoids
        // disposing a helper that was never built.
        if (iabHelper != null) iabHelper.dispose();
    }
}
