package com.lanrevo.vorsorgemedizin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Shows the splash text, or goes straight to the home screen once the user has turned the splash
 * off.
 */
public class SplashScreenActivity extends BaseActivity {
    // Return true, if splash screen is required.
    private boolean isSplashScreenRequired() {
        // Check, whether user wishes not to see splash screen.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showSplashScreen", true);
    }

    public void disableSplashClicked(View v) {
        // Set flag and open home screen.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // isSplashScreenRequired reads this key with default true, so the splash keeps appearing
        // until this button stores false.
        sp.edit().putBoolean("showSplashScreen", false).apply();
        Intent i = new Intent(this, HomeGridActivity.class);
        startActivity(i);
    }

    // Start (Continue) clicked. Open home activity.
    // View v not used.
    @SuppressWarnings("UnusedParameters")
    public void okClicked(View v) {
        Intent i = new Intent(this, HomeGridActivity.class);
        startActivity(i);
    }

    // Show spalsh screen.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        // Check if we need to show the splash screen.
        if (isSplashScreenRequired()) {
            WebView splashText = findViewById(R.id.splash_text);
            WebSettings webSettings = splashText.getSettings();
            webSettings.setDefaultTextEncodingName("UTF8");
            TextView tv = new TextView(this);
            // The WebView's minimum font size is derived from a default TextView's text size,
            // passed through pxToDp.
            webSettings.setMinimumFontSize(AppUtils.pxToDp(tv.getTextSize()));
            // Strip leading blanks of each line.
            String splashHtml = getString(R.string.html5_template).replace("#title#", ""). //
                    replace("#body#", getString(R.string.splash_html).replace("#app_name#",
                            getString(R.string.app_name))).replaceAll("(?m)^\\p{Blank}*", "");
            // The page is built in memory, with no base URL; UTF-8 is given here for the data and
            // in the settings above.
            splashText.loadDataWithBaseURL(null, splashHtml, "text/html", "UTF-8", null);
        } else { // Do not show splash screen. Open home screen.
            Intent i = new Intent(this, HomeGridActivity.class);
            startActivity(i);
        }
    }

}
