/*
 * Lets a user register a Poraba account from a form, or shows the already-registered username
 * instead of the form. The menu's register action reads the three fields, checks connectivity,
 * presence and email format, then sends the request through the app's API behind a progress
 * dialog. On success the username and password are written to the local user row, the screen is
 * refreshed and a PorabacomSynchronizator is started; failures become toast messages. The
 * showRegisterButton flag ties the form state to the options menu, which is rebuilt whenever it
 * changes.
 */
package pridaza.petrol.consumption;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.dao.Dao;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.petrol.ResponseSingle;
import pridaza.petrol.api.petrol.consumption.RegisterResult;
import pridaza.petrol.consumption.db.model.TableUser;
import pridaza.petrol.essentials.Utils;

import java.sql.SQLException;

/**
 * <p>
 * Used for registering new users to Poraba.com database.
 * 
 * <p>
 * If user is successfully registered, app calls {@link pridaza.petrol.consumption.PorabacomSynchronizator}
 * that does synchronization.
 */

public class RegisterActivity extends Activity {

	/**
	 * Tag passed along with the register request.
	 */
	private static final String TAG = "Poraba.com Register";

	/**
	 * Read only in onCreateOptionsMenu, so every change is followed by invalidateOptionsMenu to
	 * rebuild the menu with the register item shown or hidden.
	 */
	boolean showRegisterButton = true;

	/**
	 * Kept in fields so the asynchronous result callback can store the same credentials that were
	 * submitted.
	 */
	String username, password, email;
	ProgressDialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consumption_register);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		showFormIfNeeded();
	}

	private void showFormIfNeeded() {
		LinearLayout form = (LinearLayout)findViewById(R.id.register_form);
		TextView alreadyText = (TextView)findViewById(R.id.already_registered_text);
		// Logged-in users see only the confirmation text, with their Poraba username appended to
		// the layout's label, and no register action.
		if (FastDb.isUserLoggedInToPoraba(this)) {
			form.setVisibility(View.GONE);
			alreadyText.setVisibility(View.VISIBLE);
			
			TableUser user = FastDb.getUser(this);
			alreadyText.setText(alreadyText.getText() + " " + user.getPoraba_username());
			
			showRegisterButton = false;
			invalidateOptionsMenu();
		} else {
			form.setVisibility(View.VISIBLE);
			alreadyText.setVisibility(View.GONE);
			
			showRegisterButton = true;
			invalidateOptionsMenu();
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			FlurryAgent.logEvent("Register up");
			break;
		default:
			// Any item other than Up, which in this menu means the register action, starts the
			// request.
			makeRegisterRequest();
			FlurryAgent.logEvent("Register");
			break;
		}
		return true;
	}

	private void makeRegisterRequest() {

		EditText usernameTv = (EditText) findViewById(R.id.register_username);
		EditText passwordTv = (EditText) findViewById(R.id.register_password);
		EditText emailTv = (EditText) findViewById(R.id.register_email);

		username = usernameTv.getText().toString();
		password = passwordTv.getText().toString();
		email = emailTv.getText().toString();

		// Checks run in order and stop at the first failure: no network, then any empty field,
		// then an email that fails the platform address pattern, which reuses the enter-all
		// message.
		if (!Utils.isNetworkAvailable(this))
			Toast.makeText(this, getString(R.string.register_error_no_connection), Toast.LENGTH_SHORT).show();
		else
			if (username.length() == 0 || password.length() == 0
					|| email.length() == 0) {
				Toast.makeText(this, getString(R.string.register_enter_all), Toast.LENGTH_SHORT).show();
			} else {
				// check if email is valid
				if (!Patterns.EMAIL_ADDRESS.matcher(email)
						.matches()) {
					Toast.makeText(this, getString(R.string.register_enter_all), Toast.LENGTH_SHORT).show();
				} else {
					// Dismissed in both the result and the error callback, so every finished
					// request closes it.
					loadingDialog = ProgressDialog.show(this, "",
							getString(R.string.common_loading), true);
					PetrolApp
							.get()
							.getApi()
							.porabaRegisterUser(
									TAG,
									username,
									password,
									email,
									new Request.OnApiResult<ResponseSingle<RegisterResult>>() {

										@Override
										public void onApiResult(
												ResponseSingle<RegisterResult> response) {
											loadingDialog.dismiss();
											// A result with no error object counts as success;
											// otherwise the error message text picks the toast.
											if (response.getResult().getError() == null) { // Success

												// store username and password to
												// local db
												try {
													// Credentials are saved onto the existing local user
													// row, so FastDb.getUser must return a row here; a
													// SQLException is only printed, and the form refresh
													// and synchronization are then skipped.
													Dao<TableUser, Long> userDao = Utils
															.getHelper(RegisterActivity.this)
															.getUserDao();
													TableUser user = FastDb
															.getUser(RegisterActivity.this);

													user.setPoraba_username(username);
													user.setPoraba_password(password);

													userDao.update(user);

													// Re-evaluates form and menu state now that the
													// credentials are stored.
													showFormIfNeeded();
													
													PorabacomSynchronizator syncher = new PorabacomSynchronizator(
															RegisterActivity.this,
															username,
															password);
													syncher.startSynchronization();
													
												} catch (SQLException e) {
													e.printStackTrace();
												}
											} else if (response.getResult()
													.getError().message.contains("email")) {
												Toast.makeText(
														RegisterActivity.this,
														getString(R.string.register_email_exists),
														Toast.LENGTH_LONG)
														.show();
											}
											 else if (response.getResult()
                                                     .getError().message.contains("username")) {
                                                 Toast.makeText(
                                                         RegisterActivity.this,
                                                         getString(R.string.register_username_exists),
                                                         Toast.LENGTH_LONG)
                                                         .show();
                                             } else {
												Toast.makeText(
														RegisterActivity.this,
														getString(R.string.api_error_general),
														Toast.LENGTH_LONG).show();
											}
										}

									}, new Request.OnApiError() {

										@Override
										public void onApiError(
												pridaza.petrol.api.Error e) {
											loadingDialog.dismiss();
											
											Toast.makeText(
													RegisterActivity.this,
													getString(R.string.api_error_general),
													Toast.LENGTH_LONG).show();
										}
									});
				}

			}

	}

	@Override
	public void onBackPressed() {
		// Back behaves like Up, going to the parent activity rather than just finishing this one.
		NavUtils.navigateUpFromSameTask(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_consumption_register, menu);

		MenuItem registerItem = menu.findItem(R.id.action_consumption_register);
		registerItem.setVisible(showRegisterButton);
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Tracking started here is ended in onStop, matching the activity's visible lifetime.
		Utils.startAnalyticsTracking(this);
		FlurryAgent.onPageView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Utils.endAnalyticsTracking(this);
	}
}
