/*
 * Shows a confirmation screen set up by intent extras and reports the answer as a result code:
 * 2081 for cancel and 1019 for confirm. When verifyString and verifyButtonConfirmText are both
 * given, confirming takes two steps. The first click reveals a text field, and the second click
 * succeeds only if the typed text equals verifyString.
 */
package com.lanrevo.vorsorgemedizin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ConfirmActivity extends BaseActivity {
	
	private TextView verifyTitleText;	
	private EditText verifyInput;
	private Button performButton;	
	private String verifyString;
	private String verifyMessage;
	private String verifyButtonText;	
	
	public void cancelClicked(View v) {
		this.setResult(2081);
		finish();
	}
	
	public void confirmClicked(View v) {		
		// onCreate sets verifyMessage only when both other values exist, so this check decides
		// whether the typed verification applies.
		if (verifyMessage != null && verifyString != null && verifyButtonText != null) {
			// While the field is hidden, this click only reveals it, shows its instructions and
			// changes the button label.
			if (verifyInput.getVisibility() == View.GONE) {			
				verifyTitleText.setVisibility(View.VISIBLE);
				verifyTitleText.setText(verifyMessage);
				verifyInput.setVisibility(View.VISIBLE);
				verifyInput.requestFocus();
				performButton.setText(verifyButtonText);
				return;				
			} else if (!verifyInput.getText().toString().equals(verifyString)) {		
				return;	
			}
		}
		setResult(1019);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_action);
		verifyTitleText = findViewById(R.id.confirm_action_verify_text_title);
		TextView remarksText = findViewById(R.id.confirm_action_remarks);
		verifyInput = findViewById(R.id.confirm_action_verify_text);
		performButton = findViewById(R.id.confirm_perform_button);
		Intent startIntent = getIntent();
		this.setTitle(startIntent.getStringExtra("title"));
		((TextView) findViewById(R.id.confirm_action_title)).setText(startIntent.getStringExtra("title"));
		((TextView) findViewById(R.id.confirm_action_question)).setText(startIntent.getStringExtra("question"));
		if (startIntent.getStringExtra("remarks") != null ) {
		    remarksText.setVisibility(View.VISIBLE);  
		    remarksText.setText(startIntent.getStringExtra("remarks"));
		}
		if (startIntent.getStringExtra("performButtonText") != null) {
		    performButton.setText(startIntent.getStringExtra("performButtonText"));
		}
		if (startIntent.getStringExtra("cancelButtonText") != null) {
			Button cancelButton = findViewById(R.id.cancel_button);
		    cancelButton.setText(startIntent.getStringExtra("cancelButtonText"));
		}		
		verifyString = startIntent.getStringExtra("verifyString");
		verifyButtonText = startIntent.getStringExtra("verifyButtonConfirmText");
		if (verifyString != null && verifyButtonText != null) {
		    // Fills the #verify_string# and #verify_button_text# placeholders with the same
		    // strings that the check uses.
		    verifyMessage = startIntent.getStringExtra("verifyMessage").replace("#verify_string#", verifyString).replace("#verify_button_text#", verifyButtonText);
		}
	}	

}
