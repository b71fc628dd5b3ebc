/*
 * Start screen for searches. It shows the search layout, opens help with the intro text, and
 * launches SearchActivity with an operation read from the tapped view.
 */
package com.lanrevo.vorsorgemedizin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class SearchWizardActivity extends BaseActivity {
	// Help clicked.
	// View v not used.
	@SuppressWarnings("UnusedParameters")
	public void helpClicked(View v) {
		HelpActivity.start(this, null, getString(R.string.search_intro).replace("#app_name#",
				getString(R.string.app_name)), null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_activity_search);
		setContentView(R.layout.search_wizard);
	}


	public void startSearch(View v) {
		Intent intent = new Intent(this, SearchActivity.class);
		// The view's tag must be a String naming the operation, because the cast fails on any
		// other tag type.
		intent.putExtra("operation", (String) v.getTag());
		startActivity(intent);
	}

}
