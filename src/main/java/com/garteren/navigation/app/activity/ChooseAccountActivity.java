package com.garteren.navigation.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.RegistrationHelper;
import com.garteren.navigation.app.SimpleTextWatcher;

/**
 * Lets the user choose the account the licences are fetched for: one of the accounts set up on the
 * device, or a customer account given by name and password. IntroActivity and
 * DownloadListActivity start it for a result; it runs before the kernel exists.
 */
public class ChooseAccountActivity extends BaseActivity {

	/** Result extra (String): the name of the chosen device account. */
	public static final String EXTRA_DEVICE_ACCOUNT_NAME = "googleAccountName";

	/** Result extra (String): the customer name typed in. */
	public static final String EXTRA_USERNAME = "username";

	/** Result extra (String): the password of the customer account. */
	public static final String EXTRA_PASSWORD = "password";

	private ActionBar actionBar;
	private EditText usernameEditText;
	private EditText passwordEditText;
	private Button buttonOk;

	public ChooseAccountActivity() {
		// No close menu: it would return to the map, which does not exist yet.
		super(false);
	}

	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);
		initActionBar();
		setContentView(R.layout.choose_account);
		initializeControls();
	}

	/**
	 * The chooser runs before the kernel is initialised (from the intro).
	 */
	@Override
	protected boolean needsKernelInitialization(Bundle savedInstanceState) {
		return false;
	}

	@Override
	protected void initActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setActionBarDefaultApplicationIcon();
		actionBar.setTitle(R.string.dlg_choose_account_title);
	}

	private void initializeControls() {
		// Click positions index this array directly, so the adapter must show exactly this array
		// in this order.
		final String[] accounts = RegistrationHelper.getAccountList();

		ListView accountList = (ListView) findViewById(R.id.chooseAccountList);
		accountList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, accounts));
		// With no device accounts, the empty view is shown instead, and the customer name and
		// password fields stay usable.
		accountList.setEmptyView(findViewById(R.id.chooseAccountListEmpty));
		accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// Only the device account extra is set on this path. The customer path sets only
				// name and password, so the caller can tell the two apart by which extras are
				// present.
				data.putExtra(EXTRA_DEVICE_ACCOUNT_NAME, accounts[position]);
				setResult(RESULT_OK, data);
				finish();
			}
		});

		usernameEditText = (EditText) findViewById(R.id.chooseAccountUsername);
		passwordEditText = (EditText) findViewById(R.id.chooseAccountPassword);
		buttonOk = (Button) findViewById(R.id.buttonOk);

		// OK is offered only when both the customer name and the password are filled in.
		SimpleTextWatcher watcher = new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				updateOkButton();
			}
		};
		usernameEditText.addTextChangedListener(watcher);
		passwordEditText.addTextChangedListener(watcher);
		// Sets the initial state, so OK starts disabled while both fields are empty. Text set
		// later also passes through the watcher.
		updateOkButton();
	}

	private void updateOkButton() {
		// length() counts every character, so input of only spaces enables OK; nothing is trimmed.
		buttonOk.setEnabled(usernameEditText.length() > 0 && passwordEditText.length() > 0);
	}

	/**
	 * Returns the customer account typed in.
	 *
	 * @param v the OK button
	 */
	public void onButtonBar_okClick(View v) {
		Intent data = new Intent();
		data.putExtra(EXTRA_USERNAME, usernameEditText.getText().toString());
		data.putExtra(EXTRA_PASSWORD, passwordEditText.getText().toString());
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Closes the chooser without an account (RESULT_CANCELED).
	 *
	 * @param v the cancel button
	 */
	public void onButtonBar_cancelClick(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
