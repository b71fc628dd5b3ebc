/*
 * Shows an HTML help text in a WebView. start adds each argument as an extra only when it is not
 * null. onCreate puts the title (empty when absent) and the body into html5_template, strips
 * leading blanks from every line and loads the result. When no body is given, it calls
 * AppUtils.finishWithInvalidParams instead.
 */
package com.lanrevo.vorsorgemedizin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

public class HelpActivity extends BaseActivity {

    public static void start(Context context, String title, String body, String overrideActivityTitle) {
        Intent intent = new Intent(context, HelpActivity.class);
        if (title != null) {
            intent.putExtra("helpTitle", title);
        }
        if (body != null) {
            intent.putExtra("helpBody", body);
        }
        if (overrideActivityTitle != null) {
            intent.putExtra("overrideActivityTitle", overrideActivityTitle);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.help);
        setContentView(R.layout.help);

        WebView webView = findViewById(R.id.helpWebView);

        Intent intent = getIntent();

        // Replaces the default Help title only when an override was passed.
        if (intent.getStringExtra("overrideActivityTitle") != null) {
            setTitle(intent.getStringExtra("overrideActivityTitle"));
        }

        String title = "";
        if (intent.getStringExtra("helpTitle") != null) {
            title = intent.getStringExtra("helpTitle");
        }

        if (intent.getStringExtra("helpBody") == null) {
            AppUtils.finishWithInvalidParams(this);
        } else {
            String body = getString(R.string.html5_template);

            body = body.replace("#title#", title);
            body = body.replace("#body#", intent.getStringExtra("helpBody"));

            // strip leading spaces and tabs from every line
            body = body.replaceAll("(?m)^\\p{Blank}*", "");

            WebSettings s = webView.getSettings();
            s.setDefaultTextEncodingName("UTF8");
            // Sets the WebView's minimum font size to a default TextView's text size, converted
            // with AppUtils.pxToDp, so page text is not drawn smaller than that.
            s.setMinimumFontSize(AppUtils.pxToDp(new TextView(this).getTextSize()));
            // Loaded with no base URL, as UTF-8 HTML string data.
            webView.loadDataWithBaseURL(null, body, "text/html", "UTF-8", null);
        }
    }
}
