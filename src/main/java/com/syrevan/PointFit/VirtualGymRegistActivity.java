/*
 * Signs up an employee account: the username, password, repeated password and registration code
 * are checked on the device, then code, username and password are posted as JSON to the server's
 * createEmployeeAccount method, and on success the user is logged in with the same credentials
 * once they press Ok on the result dialog. The register button and progress bar form a busy state:
 * a click shows the bar and disables the button, and loginError, the LoginUtilities.LoginClass
 * method, hides the bar and re-enables the button on each failure path. Replies carry a
 * "successCreateEmployeeAccount" flag plus a title and message shown to the user. Home and back
 * both return to the login screen.
 */
package com.syrevan.PointFit;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.LayoutUtilities;
import com.syrevan.PointFit.library.LoginUtilities;
import com.syrevan.PointFit.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymRegistActivity extends AppCompatActivity implements LoginUtilities.LoginClass{

	private EditText editTextCustomerNumber;
	private EditText editTextUsername;
	private EditText editTextPassword;
	private EditText editTextRepeatPassword;
	private EditText editTextCustomerRegistCode;
	private ProgressBar progressBar;
	private Button buttonRegist;
	static final int DATE_DIALOG_ID = 100;

	private String numSocio;
	private String email;
	private String nome;
	private String id_planoTreino;
	private String numEsquema;
	private ProgressDialog progressdialog;
	private TextView textViewRequestCode;
	private Button spinner_gyms;
	ArrayList<String> AllGyms;
	private String errorTitle;
	private String errorMsg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			// Sensor landscape lets large screens use either landscape direction, while smaller
			// screens are fixed to portrait.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); }
		else{ setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
		
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Must run before the two lines below, since it assigns textViewRequestCode and
		// spinner_gyms.
		importarAssets();
		
		// The request-code text and the gym picker are blanked and hidden on this screen.
		textViewRequestCode.setText("");
		spinner_gyms.setVisibility(View.INVISIBLE);
		
	}
	public void importarAssets(){

		editTextCustomerNumber = (EditText) findViewById(R.id.editTextCustomerNumber);
		
		editTextUsername = (EditText) findViewById(R.id.editTextUsername);
		// Each text field gets a left icon sized 20 dp, converted to pixels for the current
		// screen.
		LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextUsername, R.drawable.text_field_icon_username_black_new, LayoutUtilities.dp2px(getApplicationContext(), 20));

		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextPassword, R.drawable.text_field_icon_password_black_new, LayoutUtilities.dp2px(getApplicationContext(), 20));

		editTextRepeatPassword = (EditText) findViewById(R.id.editTextRepeatPassword);
		LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextRepeatPassword, R.drawable.text_field_icon_password_black_new, LayoutUtilities.dp2px(getApplicationContext(), 20));

		editTextCustomerRegistCode = (EditText) findViewById(R.id.editTextCustomerRegistCode);
		LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextCustomerRegistCode, R.drawable.text_field_icon_club_code_black, LayoutUtilities.dp2px(getApplicationContext(), 20));

		textViewRequestCode = (TextView) findViewById(R.id.textViewRequestCode);

		spinner_gyms = (Button) findViewById(R.id.spinner_gyms);
		
		buttonRegist = (Button) findViewById(R.id.bt_registUser);
		progressBar = (ProgressBar) findViewById(R.id.progressBarRegister);

		/***CLICK BUTTON REGIST***/
		buttonRegist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressBar.setVisibility(View.VISIBLE);
				buttonRegist.setEnabled(false);
				// Checks run in order: all four fields filled, code format, passwords equal; the
				// first that fails shows its message and ends the busy state. The customer number
				// field takes no part in the checks or the request.
				if(editTextUsername.length() == 0 || editTextPassword.length() == 0 || editTextRepeatPassword.length() == 0 || editTextCustomerRegistCode.length() == 0){
					Toast.makeText(VirtualGymRegistActivity.this, R.string.VirtualGymRegistActivity_1, Toast.LENGTH_SHORT).show();
					loginError();
				}
				else{
					//Verify if register code it's in the correct way
					if(!isRegistCodeValid(editTextCustomerRegistCode.getText().toString())){
						showAlertDialogMessage(getString(R.string.VirtualGymRegistActivity_2), getString(R.string.VirtualGymRegistActivity_3) + " \n\n " + getString(R.string.VirtualGymRegistActivity_4));
						loginError();
					}
					else if(!editTextPassword.getText().toString().equals(editTextRepeatPassword.getText().toString())){
						Toast.makeText(VirtualGymRegistActivity.this, R.string.VirtualGymRegistActivity_5, Toast.LENGTH_SHORT).show();
						loginError();
					}
					else {
						// The button was already disabled at the start of the click and stays so
						// until the server answers.
						buttonRegist.setEnabled(false);
						regist();
					}
				}
			}
		});
	}

	public void regist() {
		// The request body holds exactly three keys, codRegisto, username and password, sent as
		// UTF-8 text.
		JSONObject jsonInput = new JSONObject();

		try {
			jsonInput.put("codRegisto",editTextCustomerRegistCode.getText().toString());
			jsonInput.put("username",editTextUsername.getText().toString());
			jsonInput.put("password",editTextPassword.getText().toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
		RestClient.postJson(getApplicationContext(),Constants.BASE_URL,"apiUsers.php?method=createEmployeeAccount",entity,new AsyncHttpResponseHandler() {
			// When the response returned by REST has Http response code '200'

			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] response) {

				String stringResponse = "";
				// The button is re-enabled as soon as any reply arrives, before it is parsed; the
				// progress bar stays until loginError runs or the login takes over.
				buttonRegist.setEnabled(true);
				try {
					stringResponse = new String(response,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					JSONObject jsonResponse  = new JSONObject(stringResponse);
					// The flag comes as a string and is parsed; only "1" means the account was
					// created. A missing key or non-numeric value throws and lands in the catch
					// below, which shows the generic error.
					int res = Integer.parseInt(jsonResponse.getString("successCreateEmployeeAccount"));
					if (res == 1) {
						getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
						// Login is not started here but deferred to the dialog's Ok button.
						showAlertDialogMessageLogin(jsonResponse.getString("title"),jsonResponse.getString("message"));	
					} else{
						showAlertDialogMessage(jsonResponse.getString("title"),jsonResponse.getString("message"));
						loginError();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					//Response is not following correctly
					showAlertDialogMessage(getString(R.string.VirtualGymRegistActivity_6), getString(R.string.VirtualGymRegistActivity_7));
					loginError();
				}
				
			}

			// When the response returned by REST has Http response code other than '200' such as '404', '500' or '403' etc
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] bytes, Throwable throwable) {
				// Any non-success HTTP reply or network error shows the same generic error as an
				// unreadable response.
				buttonRegist.setEnabled(true);
				showAlertDialogMessage(getString(R.string.VirtualGymRegistActivity_6), getString(R.string.VirtualGymRegistActivity_7));
				loginError();

			}

		});
	}
	@Override
	public void loginError() {
		progressBar.setVisibility(View.GONE);
		buttonRegist.setEnabled(true);
	}

	//It shows a alert dialog and logs in after the user presses "Ok"
	private void showAlertDialogMessageLogin(String title,String message){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymRegistActivity.this);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		// Not cancelable, so the only way out of the dialog is Ok, which starts the login.
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				try {
					//Log in after user press "Ok"
					LoginUtilities login = new LoginUtilities(VirtualGymRegistActivity.this);
					// Logs in with the username and password still in the form, passing null as
					// the third argument.
					login.loginEmployee(editTextUsername.getText().toString(), editTextPassword.getText().toString(),null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

		AlertDialog alertDialog = alertDialogBuilder.create();
		// show alert
		alertDialog.show();
	}
	//Hide keyboard
	private void hideKeyboard(){
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// check if no view has focus:
		try {
			// getCurrentFocus returns null when no view has focus; the resulting exception is
			// caught and only logged.
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Integer id = item.getItemId();
		if (id == android.R.id.home){
			// CLEAR_TOP removes any activities above an existing login screen, and finish drops
			// this one too.
			Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
			loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginScreen);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed already finishes this activity; the login screen is then started the
		// same way as from the home button.
		super.onBackPressed();
		Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
		loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(loginScreen);
		finish();
	}
	
	//It shows a alert dialog with a message
	private void showAlertDialogMessage(String title,String message){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymRegistActivity.this);

		// set title
		alertDialogBuilder.setTitle(title);

		// set dialog message
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			// Ok only closes the dialog; the busy state is ended by the caller's loginError.
			public void onClick(DialogInterface dialog,int id) {
			}
		});
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

		AlertDialog alertDialog = alertDialogBuilder.create();	
		// show alert
		alertDialog.show();
	}
	public static boolean isRegistCodeValid(String registCode){
		// Upper-casing first lets lowercase letters pass; the code must then be at least six ASCII
		// letters or digits, e.g. "ab12cd" becomes "AB12CD" and matches, "AB-123" fails on the
		// hyphen and "AB12" is too short.
		registCode = registCode.toUpperCase();
		Pattern pattern = Pattern.compile("^[A-Z0-9]{6,}$");
		Matcher matcher = pattern.matcher(registCode);
		if(matcher.matches()){ return true; }
		else{ return false; }
	}
}
