/*
 * Shows a registration screen with an e-mail field, a newsletter checkbox and an OK button, and
 * hides the button bar while the soft keyboard is open. OK sends a create-contact request to the
 * web service with the current account name, the default locale and the checkbox state. Success,
 * or an "already exists" error, continues to the download list. Any other error is logged and ends
 * in the exit dialog. Back presses are swallowed, so OK is the only way forward.
 */
package com.garteren.navigation.app.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.view.MeasurerRelativeLayout;
import com.garteren.navigation.app.view.OnKeyboardListener;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.download.webInterface.CreateContactTask;
import com.garteren.navigation.download.webInterface.LicenseServiceException;
import com.garteren.navigation.download.webInterface.WebServiceCallback;
import com.garteren.navigation.download.webInterface.WebServiceTaskException;
import com.garteren.navigation.licensing.LicenseManager;
import com.garteren.navigation.segin.Log;

import java.util.Locale;

public class RegistrationActivity extends BaseActivity {

	private ActionBar actionBar;
	private Button buttonOk;
	private EditText eMailEditText;
	private CheckBox newsCheckBox;

	public RegistrationActivity() {
		super(true);
	}

	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);
		initActionBar();
		// The layout is set here, but the views are looked up later in onResume, which runs after
		// this.
		setContentView(R.layout.registration);
		makeButtonBarReactableOnKeyboard();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The views are looked up on every resume, so the fields always point at the views of the
		// current layout.
		initializeControls();
	}
	
	private void initializeControls() {
		eMailEditText = (EditText) findViewById(R.id.eMailEditText);
		newsCheckBox = (CheckBox) findViewById(R.id.newsCheckBox);
		buttonOk = (Button) findViewById(R.id.buttonOk);
		
		// Each resume puts the account name back into the field, replacing anything the user typed
		// before leaving.
		eMailEditText.setText(Account.getCurrent().getName());
	}

	private void makeButtonBarReactableOnKeyboard() { 
		MeasurerRelativeLayout rootLayout = (MeasurerRelativeLayout) findViewById(R.id.mainLayout);
		rootLayout.setOnKeyboardListener(new OnKeyboardListener() {

			@Override
			public void keyboardOpened(boolean opened) {
				LinearLayout buttonBar = (LinearLayout) findViewById(R.id.main_button_bar);
				// Hiding the bar while the keyboard is open keeps it from sitting above the
				// keyboard; closing the keyboard shows it again.
				if (opened)
					buttonBar.setVisibility(View.GONE);
				else
					buttonBar.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	protected boolean needsKernelInitialization(Bundle savedInstanceState) {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false tells Android not to show an options menu for this screen.
		return false;
	}

	@Override
	protected void initActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
	}

	public void onButtonBar_okClick(View view) {
		// The checkbox is read once, at the moment of the click, so later changes do not affect
		// the request already sent.
		boolean subscribed = newsCheckBox.isChecked();
		
		new CreateContactTask(this, new WebServiceCallback<Void>() {

			@Override
			public void onSuccess(Object caller, Void result) throws WebServiceTaskException {
				IntroActivity.startDownloadListActivity(RegistrationActivity.this);
			}

			@Override
			public void onError(WebServiceTaskException exception) {
				// An existing contact is treated like a successful registration and leads to the
				// same next screen.
				if (exception instanceof LicenseServiceException.AlreadyExistsException) {
					IntroActivity.startDownloadListActivity(RegistrationActivity.this);
				} else {
					Log.e("RegistrationActivity", "An error occured in the RegistrationActivity: " + 
								exception.getMessage(), exception);
					// The exit dialog receives the exception's user hint as its text.
					LicenseManager.showExitAppDialog(RegistrationActivity.this, exception.getUserHint(RegistrationActivity.this));
				}
			}

		}, "", "", "", Account.getCurrent().getName(), Locale.getDefault().toString(), subscribed, Account.getCurrent().getName(), 51, getPackageName())
		.execute();
	}
	
	public void onRadioButtonClicked(View view) {
		
	}

	/**
	 * Not calling super keeps Back from finishing the activity.
	 */
	@Override
	public void onBackPressed() {
		
	}

}
