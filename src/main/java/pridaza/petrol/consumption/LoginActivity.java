/*
 * Screen for signing in to the remote account used for consumption sync. showFormIfNeeded chooses
 * between the login form and an already-logged-in message by asking FastDb. It also sets
 * showLoginButton and calls invalidateOptionsMenu, so onCreateOptionsMenu hides or shows the login
 * action. That action runs makeLoginRequest, which validates the input and sends the credentials
 * to the API. On a positive answer it saves them on the user row, starts a PorabacomSynchronizator
 * and refreshes the form. Both the up button and back navigate up to the parent activity.
 */
package pridaza.petrol.consumption;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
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
import pridaza.petrol.consumption.db.model.TableUser;
import pridaza.petrol.essentials.Utils;

import java.sql.SQLException;

public class LoginActivity extends Activity{

    private static final String TAG = "Poraba.com Login";
    /**
     * Filled from the form in makeLoginRequest and read again in the success callback to store the
     * credentials and start the sync.
     */
    String username, password;
    /**
     * Shown while the login call is pending; both API callbacks dismiss it.
     */
    ProgressDialog loadingDialog;

    /**
     * Read by onCreateOptionsMenu, so a change takes effect only after invalidateOptionsMenu
     * rebuilds the menu.
     */
    boolean showLoginButton = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consumption_loginscreen);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        showFormIfNeeded();

    }

    private void showFormIfNeeded() {
        LinearLayout form = (LinearLayout)findViewById(R.id.login_form);
        TextView alreadyText = (TextView)findViewById(R.id.already_loggedin_text);
        if (FastDb.isUserLoggedInToPoraba(this)){
            form.setVisibility(View.GONE);
            alreadyText.setVisibility(View.VISIBLE);

            final TableUser user = FastDb.getUser(this);
            // Appends the stored username to the message text that comes from the layout.
            alreadyText.setText(alreadyText.getText()+" "+user.getPoraba_username());
            showLoginButton = false;
            // Rebuilds the action bar so the login item is hidden.
            invalidateOptionsMenu();
            return;
        }else{
            form.setVisibility(View.VISIBLE);
            alreadyText.setVisibility(View.GONE);
            showLoginButton = true;
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Every item other than home is treated as the login action.
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);

                FlurryAgent.logEvent("Consumption login up");
                break;
            default:
                makeLoginRequest();
                FlurryAgent.logEvent("Consumption login");
                break;
        }

        return true;
    }

    @Override
    public void onBackPressed(){
        // Back navigates up to the parent activity instead of just finishing this one.
        NavUtils.navigateUpFromSameTask(this);
    }

    private void makeLoginRequest() {
        EditText usernameTv = (EditText) findViewById(R.id.login_username);
        EditText passwordTv = (EditText) findViewById(R.id.login_password);
        username = usernameTv.getText().toString();
        password = passwordTv.getText().toString();
        // Connectivity is checked before the fields, so with no connection the empty-field message
        // never appears.
        if (!Utils.isNetworkAvailable(this)){
            Toast.makeText(this, getString(R.string.register_error_no_connection), Toast.LENGTH_SHORT).show();
        }else if (username.length() == 0 || password.length() == 0){
            Toast.makeText(this, getString(R.string.login_error_enter_both), Toast.LENGTH_SHORT).show();
        }else{
            // Indeterminate dialog without a title; it blocks the screen until one of the
            // callbacks dismisses it.
            loadingDialog = ProgressDialog.show(this, "", getString(R.string.common_loading), true);
            PetrolApp.get().getApi().porabaLoginUser(TAG, username, password, new Request.OnApiResult<ResponseSingle<Boolean>>() {
                @Override
                public void onApiResult(ResponseSingle<Boolean> data) {
                    loadingDialog.dismiss();
                    // A true result means the server accepted the credentials; false leads to the
                    // wrong-credentials toast.
                    if (data.getResult()){
                        //user credentials are ok, login successfull
                        //store credentials, refresh views and initiate sync
                        try {
                            Dao<TableUser, Long> userDao = Utils.getHelper(LoginActivity.this).getUserDao();
                            TableUser user = FastDb.getUser(LoginActivity.this);
                            user.setPoraba_username(username);
                            user.setPoraba_password(password);
                            //TODO encrypt pass
                            userDao.update(user);

                            // Sync starts with the entered credentials only after they are saved;
                            // showFormIfNeeded then swaps the form for the logged-in message.
                            PorabacomSynchronizator syncer = new PorabacomSynchronizator(LoginActivity.this, username, password);
                            syncer.startSynchronization();
                            showFormIfNeeded();

                        } catch (SQLException e) {
                            e.printStackTrace();
                            Toast.makeText(LoginActivity.this, getString(R.string.error_at_saving), Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(LoginActivity.this, getString(R.string.login_error_wrong_credentials), Toast.LENGTH_LONG).show();
                    }
                }
            }, new Request.OnApiError() {
                @Override
                public void onApiError(pridaza.petrol.api.Error error) {
                    loadingDialog.dismiss();
                    // Every API error, including network failures, is reported to the user as
                    // wrong credentials.
                    Toast.makeText(LoginActivity.this, getString(R.string.login_error_wrong_credentials), Toast.LENGTH_LONG).show();
                }
            });
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_consumption_loginscreen, menu);
        // The item's visibility follows showLoginButton, which showFormIfNeeded sets.
        MenuItem loginItem = menu.findItem(R.id.action_consumption_login);
        loginItem.setVisible(showLoginButton);
        return true;
    }



    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session starts here and ends in onStop, covering the time the screen is
        // visible.
        Utils.startAnalyticsTracking(this);
        FlurryAgent.onPageView();
    }
    @Override
    protected void onStop() {
        super.onStop();
        Utils.endAnalyticsTracking(this);
    }
}
