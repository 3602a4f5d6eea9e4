/*
 * Collects a new user's details, checks them locally and posts them to the registration web
 * service on a background task. Height and weight each keep a value and unit pair that their
 * picker dialogs rewrite only on Done; showHeight and showWeight render that pair into the form. A
 * chosen photo is scaled, encoded as JPEG and held as Base64 until submit. Submit runs
 * checkForNullValue, then the network check, then callWebserviceForSignup, which builds the
 * profile and request, starts WebAsyncTask and shows a blocking progress dialog until
 * onTaskComplete dismisses it.
 */
package com.evlelor.main;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.evlelor.common.Utils;
import com.evlelor.model.UserProfileModel;
import com.evlelor.model.WebRequestModel;
import com.evlelor.model.WebResponseModel;
import com.evlelor.webservice.WebAsyncTask;
import com.evlelor.webservice.WebInterfaceComplete;
import com.evlelor.webservice.WebServiceRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Sign-up form. Height and weight start at the default values in cm and kg and are changed through
 * their dialogs; the birth date comes from a date picker and is shown as an age. The form is sent
 * as request type 2, and the reply comes back through onTaskComplete.
 */
public class SignupActivity extends Activity implements View.OnClickListener,
		WebInterfaceComplete {
	/**
	 * Request code that onActivityResult matches to recognise the image chooser's result.
	 */
	private static final int PICK_IMAGE = 1;
	private EditText edtfullname, edtemail, edtpassword;
	private TextView txtage, txtweight, txtheight, txtmale, txtfemale;
	private ImageView imgback, imguploadpic, imgsubmit;
	private ProgressDialog progressDialog;
	/**
	 * height is in cm ("170") or, when heightUnit is "in", feet and inches ("5'7\""); weight is a
	 * whole number of kg or lbs. dob is "yyyy-MM-dd", empty until a date is picked.
	 */
	private String height, heightUnit = "cm", weight, weightUnit = "kg";
	/**
	 * An empty string means not chosen yet: checkForNullValue rejects an empty dob or gender,
	 * while an empty base64Profile is sent as is when no photo was picked.
	 */
	private String dob = "", gender = "", base64Profile = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_signupscreen);
		initScreen();
		setListener();
	}

	private void initScreen() {
		imgback = findViewById(R.id.signupscreen_img_back);
		imguploadpic = findViewById(R.id.signupscreen_img_uploadpic);
		edtfullname = findViewById(R.id.signupscreen_edt_fullname);
		edtemail = findViewById(R.id.signupscreen_edt_email);
		edtpassword = findViewById(R.id.signupscreen_edt_password);
		txtage = findViewById(R.id.signupscreen_txt_agevalue);
		txtweight = findViewById(R.id.signupscreen_txt_weightvalue);
		txtheight = findViewById(R.id.signupscreen_txt_heightvalue);
		txtmale = findViewById(R.id.signupscreen_txt_male);
		txtfemale = findViewById(R.id.signupscreen_txt_female);
		imgsubmit = findViewById(R.id.signupscreen_img_submit);
		// Defaults come from string resources in the starting cm and kg units; they must be set
		// before showHeight and showWeight, or the form would show null.
		height = getString(R.string.str_defaultheight);
		weight = getString(R.string.str_defaultweight);
		showHeight();
		showWeight();
	}

	private void setListener() {
		imgback.setOnClickListener(this);
		imguploadpic.setOnClickListener(this);
		findViewById(R.id.signupscreen_lnr_age).setOnClickListener(this);
		findViewById(R.id.signupscreen_lnr_weight).setOnClickListener(this);
		findViewById(R.id.signupscreen_lnr_height).setOnClickListener(this);
		txtmale.setOnClickListener(this);
		txtfemale.setOnClickListener(this);
		imgsubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.signupscreen_img_back:
			finish();
			break;
		case R.id.signupscreen_img_uploadpic:
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent,
					getString(R.string.select_image)), PICK_IMAGE);
			break;
		case R.id.signupscreen_lnr_age:
			showDatePicker();
			break;
		case R.id.signupscreen_lnr_weight:
			showWeightDialog();
			break;
		case R.id.signupscreen_lnr_height:
			showHeightDialog();
			break;
		case R.id.signupscreen_txt_male:
			setGender(true);
			break;
		case R.id.signupscreen_txt_female:
			setGender(false);
			break;
		case R.id.signupscreen_img_submit:
			// An empty message means every field passed.
			String msg = checkForNullValue();
			if (msg.equalsIgnoreCase("")) {
				// Validation runs before the network check, so an offline user sees field errors
				// first.
				if (Utils.isNetworkAvailable(this))
					callWebserviceForSignup();
				else
					Utils.alertDialog(this, getString(R.string.internetConnectivity));
			} else {
				Utils.alertDialog(this, msg);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Stores the gender label from string resources, which is what the request sends, and swaps
	 * the backgrounds of both halves so exactly one looks selected.
	 */
	private void setGender(boolean isMale) {
		if (isMale) {
			gender = getString(R.string.strmale);
			txtmale.setBackgroundResource(R.drawable.red_left_male);
			txtfemale.setBackgroundResource(R.drawable.white_right_female);
		} else {
			gender = getString(R.string.strfemale);
			txtmale.setBackgroundResource(R.drawable.while_left_male);
			txtfemale.setBackgroundResource(R.drawable.red_right_female);
		}
	}

	private void showDatePicker() {
		Calendar calendar = Calendar.getInstance();
		// The picker opens at the stored birth date when there is one, else at today; a parse
		// failure is only logged and leaves today.
		try {
			if (!dob.equalsIgnoreCase(""))
				calendar.setTime(Utils.dateViewFormatter.parse(dob));
		} catch (Exception e) {
			e.printStackTrace();
		}
		DatePickerDialog dialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month,
							int day) {
						Calendar picked = Calendar.getInstance();
						// The picker's month is zero-based, as Calendar.set expects, so it is
						// passed through unchanged; only the date fields are set, and the time of
						// day stays that of now.
						picked.set(year, month, day);
						dob = Utils.dateViewFormatter.format(picked.getTime());
						// The age label is recomputed from the new dob on every pick.
						txtage.setText(String.valueOf(Utils.calculateAge(dob)));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		// A birth date lies in the past.
		dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
		dialog.show();
	}

	/**
	 * A cm height gets its unit label appended, as in "170 cm"; a feet-and-inches height already
	 * holds its ' and " marks, as in 5'7", so it is shown unchanged.
	 */
	private void showHeight() {
		if (heightUnit.equalsIgnoreCase("cm"))
			txtheight.setText(height + " " + getString(R.string.strcm));
		else
			txtheight.setText(height);
	}

	/**
	 * Any unit other than kg is labelled lbs.
	 */
	private void showWeight() {
		if (weightUnit.equalsIgnoreCase("kg"))
			txtweight.setText(weight + " " + getString(R.string.strkg));
		else
			txtweight.setText(weight + " " + getString(R.string.strlbs));
	}

	/**
	 * Centimetres come from the HeightInCm array; feet from arrheight and inches from 0 to 11.
	 * Done keeps the values of the unit that is ticked.
	 */
	private void showHeightDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_height);
		final View relcm = dialog.findViewById(R.id.dialog_height_rel_centimeter);
		final View relin = dialog.findViewById(R.id.dialog_height_rel_inch);
		final ImageView imgcm = dialog.findViewById(R.id.dialog_height_img_cm);
		final ImageView imgin = dialog.findViewById(R.id.dialog_height_img_in);
		final NumberPicker pickercm = dialog.findViewById(R.id.numberPickerdialog_picker_cm);
		final NumberPicker pickerfeet = dialog.findViewById(R.id.numberPickerdialog_picker_feet);
		final NumberPicker pickerinch = dialog.findViewById(R.id.numberPickerdialog_picker_inch);
		final String[] cmValues = getResources().getStringArray(R.array.HeightInCm);
		final String[] feetValues = getResources().getStringArray(R.array.arrheight);
		setPickerValues(pickercm, cmValues);
		setPickerValues(pickerfeet, feetValues);
		// Inches run from 0 to 11 because 12 would roll into the next foot.
		pickerinch.setMinValue(0);
		pickerinch.setMaxValue(11);
		// Kept in a one-element array so the anonymous unit listeners can change it; the height
		// and heightUnit fields stay as they were until Done is tapped.
		final boolean[] isCm = { heightUnit.equalsIgnoreCase("cm") };
		if (isCm[0]) {
			selectPickerValue(pickercm, cmValues, height);
		} else {
			// For 5'7" the split at ' gives "5" and 7"; splitting the second part at " leaves "7"
			// for the inch picker.
			String[] heightinfeet = height.split("'");
			selectPickerValue(pickerfeet, feetValues, heightinfeet[0]);
			pickerinch.setValue(Integer.valueOf(heightinfeet[1].split("\"")[0]));
		}
		// The dialog opens on the unit that is currently stored.
		showUnit(isCm[0], relcm, imgcm, relin, imgin);
		dialog.findViewById(R.id.dialog_height_lin_height_cm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						isCm[0] = true;
						showUnit(true, relcm, imgcm, relin, imgin);
					}
				});
		dialog.findViewById(R.id.dialog_height_lin_height_in).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						isCm[0] = false;
						showUnit(false, relcm, imgcm, relin, imgin);
					}
				});
		dialog.findViewById(R.id.dialog_height_txt_done).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Done reads whichever unit is ticked at that moment; a feet entry of "5"
						// with inch 7 becomes 5'7" with unit "in".
						if (isCm[0]) {
							heightUnit = "cm";
							// Picker values are indexes into cmValues because setPickerValues gave
							// the picker the range 0 to length - 1 with those labels.
							height = cmValues[pickercm.getValue()];
						} else {
							heightUnit = "in";
							height = feetValues[pickerfeet.getValue()] + "'"
									+ pickerinch.getValue() + "\"";
						}
						showHeight();
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	private void showWeightDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_weight);
		final View relkg = dialog.findViewById(R.id.dialog_weight_rel_kg);
		final View rellbs = dialog.findViewById(R.id.dialog_weight_rel_lbs);
		final ImageView imgkg = dialog.findViewById(R.id.dialog_weight_img_kg);
		final ImageView imglbs = dialog.findViewById(R.id.dialog_weight_img_lbs);
		final NumberPicker pickerkg = dialog.findViewById(R.id.numberPickerdialog_picker_kg);
		final NumberPicker pickerlbs = dialog.findViewById(R.id.numberPickerdialog_picker_lbs);
		final String[] kgValues = getResources().getStringArray(R.array.arrWeight);
		final String[] lbsValues = getResources().getStringArray(R.array.WeightInLbs);
		setPickerValues(pickerkg, kgValues);
		setPickerValues(pickerlbs, lbsValues);
		// Same one-element-array approach as isCm, so the unit taps can change it while the weight
		// fields wait for Done.
		final boolean[] isKg = { weightUnit.equalsIgnoreCase("kg") };
		// Only the picker of the stored unit is moved to the stored weight; the other picker keeps
		// its starting position.
		selectPickerValue(isKg[0] ? pickerkg : pickerlbs, isKg[0] ? kgValues
				: lbsValues, weight);
		showUnit(isKg[0], relkg, imgkg, rellbs, imglbs);
		dialog.findViewById(R.id.dialog_weight_lin_weight_kg).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						isKg[0] = true;
						showUnit(true, relkg, imgkg, rellbs, imglbs);
					}
				});
		dialog.findViewById(R.id.dialog_weight_lin_weight_lbs).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						isKg[0] = false;
						showUnit(false, relkg, imgkg, rellbs, imglbs);
					}
				});
		dialog.findViewById(R.id.dialog_weight_txt_done).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isKg[0]) {
							weightUnit = "kg";
							// As with height, the picker value indexes the array that supplied its
							// displayed labels.
							weight = kgValues[pickerkg.getValue()];
						} else {
							weightUnit = "lbs";
							weight = lbsValues[pickerlbs.getValue()];
						}
						showWeight();
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	/**
	 * Range 0 to length - 1 makes each picker value an index into values, which the Done handlers
	 * rely on; wrapping is turned off so the wheel stops at both ends.
	 */
	private void setPickerValues(NumberPicker picker, String[] values) {
		picker.setMinValue(0);
		picker.setMaxValue(values.length - 1);
		picker.setDisplayedValues(values);
		picker.setWrapSelectorWheel(false);
	}

	private void selectPickerValue(NumberPicker picker, String[] values,
			String value) {
		// indexOf compares with exact, case-sensitive equals; a value absent from the array leaves
		// the picker's current value untouched.
		int index = Arrays.asList(values).indexOf(value);
		if (index >= 0)
			picker.setValue(index);
	}

	/**
	 * Shows the picker of the first unit and ticks it when first is true, else the second.
	 */
	private void showUnit(boolean first, View relfirst, ImageView imgfirst,
			View relsecond, ImageView imgsecond) {
		// The picker areas switch between VISIBLE and GONE so only one takes space, while the
		// ticks use INVISIBLE so the hidden tick keeps its place in the layout.
		relfirst.setVisibility(first ? View.VISIBLE : View.GONE);
		imgfirst.setVisibility(first ? View.VISIBLE : View.INVISIBLE);
		relsecond.setVisibility(first ? View.GONE : View.VISIBLE);
		imgsecond.setVisibility(first ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled chooser, or a result without a content URI, is ignored and any earlier photo
		// is kept.
		if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null
				&& data.getData() != null) {
			try {
				InputStream stream = getContentResolver().openInputStream(data.getData());
				Bitmap bitmap = BitmapFactory.decodeStream(stream);
				// The stream is closed before the decode result is checked; a format BitmapFactory
				// cannot read gives null and changes nothing.
				stream.close();
				if (bitmap != null) {
					// The photo is scaled to at most 300 px a side before it is sent.
					float scale = Math.min(1f, 300f / Math.max(bitmap.getWidth(),
							bitmap.getHeight()));
					bitmap = Bitmap.createScaledBitmap(bitmap,
							Math.max(1, (int) (bitmap.getWidth() * scale)),
							Math.max(1, (int) (bitmap.getHeight() * scale)), true);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// JPEG at quality 90; Base64.DEFAULT wraps the encoded text with line breaks.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					base64Profile = Base64.encodeToString(out.toByteArray(),
							Base64.DEFAULT);
					imguploadpic.setImageBitmap(bitmap);
				}
			} catch (Exception e) {
				// A failure to open, decode or compress shows a toast and leaves base64Profile and
				// the preview as they were.
				Toast.makeText(this, getString(R.string.Crop_error),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * @return an error message for the first empty or malformed field, or an empty string
	 */
	private String checkForNullValue() {
		String message = "";
		// Checks run in form order and the first failure wins; the e-mail is trimmed before it is
		// matched against Patterns.EMAIL_ADDRESS.
		if (edtfullname.getText().toString().trim().equalsIgnoreCase("")) {
			message = "Please enter your full name";
		} else if (!Patterns.EMAIL_ADDRESS.matcher(
				edtemail.getText().toString().trim()).matches()) {
			message = "Please provide valid email address";
		} else if (edtpassword.getText().toString().trim().equalsIgnoreCase("")) {
			message = "Please enter a password";
		} else if (dob.equalsIgnoreCase("")) {
			message = "Please select your birth date";
		} else if (gender.equalsIgnoreCase("")) {
			message = "Please select your gender";
		}
		return message;
	}

	/**
	 * The full name is split at its first space: the first word is the first name and the rest,
	 * possibly empty, the last name.
	 */
	private void callWebserviceForSignup() {
		String fullname = edtfullname.getText().toString().trim();
		// "Alpha Beta Gamma" gives first name "Alpha" and last name "Beta Gamma"; a single word
		// gives an empty last name.
		int space = fullname.indexOf(' ');
		UserProfileModel profilemodel = new UserProfileModel();
		profilemodel.setFirstName(space < 0 ? fullname : fullname.substring(0, space));
		// The trim drops extra spaces, so "Alpha  Beta" still gives the last name "Beta".
		profilemodel.setLastName(space < 0 ? "" : fullname.substring(space + 1).trim());
		profilemodel.setEmail(edtemail.getText().toString().trim());
		// The password is trimmed here just as when it was validated, so leading and trailing
		// spaces are never sent.
		profilemodel.setPassword(edtpassword.getText().toString().trim());
		profilemodel.setGender(gender);
		profilemodel.setDOB(dob);
		profilemodel.setHeight(height);
		profilemodel.setHeightUnit(heightUnit);
		profilemodel.setWeight(weight);
		profilemodel.setWeightUnit(weightUnit);

		WebServiceRequest webrequest = new WebServiceRequest();
		WebRequestModel requestModel = new WebRequestModel();
		// Type 2 is also passed to WebAsyncTask alongside the request model.
		requestModel.setWebRequestType(2);
		requestModel.setUserprofilemodel(profilemodel);
		requestModel.setBase64Profile(base64Profile);
		requestModel.setUrl((getString(R.string.webservice_baseURL)
				+ getString(R.string.webservice_userRegistration)).trim());
		// The JSON body is built from the request model before the task starts.
		String jsonRequest = webrequest.getWebServiceJsonRequest(requestModel);
		WebAsyncTask syncsignup = new WebAsyncTask(this,
				requestModel.getWebRequestType(), requestModel, jsonRequest);
		// The task gets this activity, which implements WebInterfaceComplete, so the reply comes
		// back through onTaskComplete.
		syncsignup.execute();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog = null;
		}
		progressDialog = ProgressDialog.show(this, "", "Please Wait...", true);
		// Non-cancelable, so the form cannot be touched or resubmitted until onTaskComplete
		// dismisses the dialog.
		progressDialog.setCancelable(false);
	}

	/**
	 * Success goes back to the login screen below this one; anything else shows the server's
	 * message and keeps the form.
	 */
	@Override
	public void onTaskComplete(WebResponseModel responseModel) {
		// The dialog is dismissed first, whatever the outcome.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// The literal comes first, so a null status counts as failure; the match ignores case.
		if (responseModel != null
				&& "Success".equalsIgnoreCase(responseModel.getStatus())) {
			Toast.makeText(this, "Registration successful, please log in",
					Toast.LENGTH_LONG).show();
			finish();
		} else {
			Utils.alertDialog(this, responseModel.getErrorMessage());
		}
	}
}
