/*
 * Takes an email address, checks that it is non-empty and well formed, and, when a network is
 * available, sends a forgot-password request through WebAsyncTask while a wait dialog blocks the
 * screen. onTaskComplete receives the response, closes the dialog, and either confirms and
 * finishes or shows the response's error message.
 */
package com.evlelor.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evlelor.common.Utils;
import com.evlelor.model.WebRequestModel;
import com.evlelor.model.WebResponseModel;
import com.evlelor.webservice.WebAsyncTask;
import com.evlelor.webservice.WebInterfaceComplete;
import com.evlelor.webservice.WebServiceRequest;

public class ForgotPassword extends Activity implements WebInterfaceComplete {
	private EditText edtemail;
	private TextView txtSubmit;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forgotpasswordscreen);
		initialization();
	}

	/**
	 * Initialization.
	 */
	private void initialization() {
		edtemail = findViewById(R.id.forgotpassword_edt_password);
		txtSubmit = findViewById(R.id.forgotpassword_txt_forgetpassword);

		txtSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Emptiness is tested on the trimmed text but the pattern is matched on the raw
				// text, so an address with leading or trailing spaces is rejected here.
				if (edtemail != null
						&& !edtemail.getText().toString().trim()
								.equalsIgnoreCase("")
						&& Patterns.EMAIL_ADDRESS.matcher(
								edtemail.getText().toString()).matches()) {
					if (Utils.isNetworkAvailable(ForgotPassword.this)) {
						callWebserviceForForgotPassword();
					} else {
						Utils.alertDialog(ForgotPassword.this,
								getString(R.string.internetConnectivity));
					}
				} else {
					Toast.makeText(ForgotPassword.this,
							"Provide valid email address", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * method call to send password on mail id.
	 */
	private void callWebserviceForForgotPassword() {
		WebServiceRequest webrequest = new WebServiceRequest();
		WebRequestModel requestModel = new WebRequestModel();
		// The same request type, 3, is stored in the model and handed to WebAsyncTask with it.
		requestModel
				.setWebRequestType(3);
		requestModel.setEmail(edtemail.getText().toString().trim());
		// The URL is the base URL resource followed by the forgot-password path resource.
		requestModel.setUrl(new StringBuilder()
				.append(this.getResources().getString(
						R.string.webservice_baseURL))
				.append(this.getResources().getString(
						R.string.webservice_forgotpassword)).toString().trim());
		// The model is turned into a JSON body, which the task sends along with the model and
		// request type; the result comes back through onTaskComplete.
		String jsonRequest = webrequest.getWebServiceJsonRequest(requestModel);
		WebAsyncTask syncforgotpassword = new WebAsyncTask(ForgotPassword.this,
				requestModel.getWebRequestType(), requestModel, jsonRequest);
		syncforgotpassword.execute();

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog = null;
		}
		progressDialog = ProgressDialog.show(ForgotPassword.this, "",
				"Please Wait...", true);
		progressDialog.setCancelable(false);
	}

	@Override
	public void onTaskComplete(WebResponseModel responseModel) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (responseModel != null
				&& responseModel.getStatus().equalsIgnoreCase("Success")) {
			Toast.makeText(this,
					"Password sent on your email address", Toast.LENGTH_LONG).show();
			finish();

		} else {
			Utils.alertDialog(this, responseModel.getErrorMessage());
		}

	}

}
