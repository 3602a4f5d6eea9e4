package com.evlelor.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;

import com.evlelor.main.R;
import com.evlelor.model.UserProfileModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Static helpers and the handles the screens and the background service share: the Ultimo band's
 * actor (BDA), the Pulse band's actor (clingactor) and the connection timer.
 */
public class Utils {

	public static BluetoothDeviceActor BDA;
	public static ClingActor clingactor;
	private static CountDownTimer timer;
	/** The location prompt; callers dismiss it when they come back from the location settings. */
	public static AlertDialog adialog;

	/** Day keys of the database and the screens. */
	public static SimpleDateFormat dateViewFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

	public static void setBDA(BluetoothDeviceActor bda) {
		BDA = bda;
	}

	public static ClingActor getClingactor() {
		return clingactor;
	}

	public static void setClingactor(ClingActor ca) {
		clingactor = ca;
	}

	public static CountDownTimer getTimer() {
		return timer;
	}

	public static void setTimer(CountDownTimer countDownTimer) {
		timer = countDownTimer;
	}

	/**
	 * Every action BluetoothDeviceActor, ScanDevices and ConnectionTimer broadcast.
	 */
	public static IntentFilter makeIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("COM.EVLELOR.COMMON.ACTION_GATT_CONNECTED");
		intentFilter.addAction("COM.EVLELOR.COMMON.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("COM.EVLELOR.COMMON.ACTION_GATT_ERROR");
		intentFilter.addAction("COM.EVLELOR.COMMON.ACTION_DEVICE_NOT_FOUND");
		intentFilter.addAction("COM.EVLELOR.COMMON.ACTION_CONNECT_FAIL");
		intentFilter.addAction("COM.EVLELOR.COMMON.ACTION_SYNC_FAIL");
		intentFilter.addAction("COM.EVLELOR.COMMON.ACTION_SET_DAY_DATA");
		intentFilter.addAction("COM.EVLELOR.COMMON.ACTION_SYNCSLEEPDATA");
		intentFilter.addAction("COM.EVLELOR.COMMON.ACTION_USERSETTINGS");
		intentFilter.addAction("COM.EVLELOR.COMMON.ACTION_CANCELTIMER");
		intentFilter.addAction("COM.EVLELOR.COMMON.ACTION_EXTENDSTIMER");
		intentFilter.addAction("COM.EVLELOR.COMMON.ACTION_DISCONNECTTIMER");
		return intentFilter;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getSoftwareVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static void alertDialog(Context context, String msg) {
		showOKAlertMsg(context.getString(R.string.app_name), msg, context);
	}

	public static void showOKAlertMsg(String title, String msg, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Asks to turn Bluetooth on; the answer comes back to the activity's onActivityResult as
	 * request 1001.
	 */
	public static void showBluetoothDialog(String title, String msg, final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("Turn On", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1001);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Offers the location settings; the activity's onActivityResult gets request 1002 on return.
	 */
	public static void showDialogTostartLocation(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.location_settings_title));
		builder.setMessage(activity.getString(R.string.location_instructions));
		builder.setPositiveButton(activity.getString(R.string.location_settings), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1002);
			}
		});
		builder.setNegativeButton(activity.getString(R.string.location_skip), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		adialog = builder.create();
		adialog.show();
	}

	/**
	 * Bluetooth LE scanning needs the location permission and location turned on (Android 6.0
	 * and later). Asks for the permission when it is missing; returns true when GPS is on and
	 * otherwise shows the location prompt.
	 */
	public static boolean initLocation(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			activity.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION }, 1003);
		}
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return true;
		}
		showDialogTostartLocation(activity);
		return false;
	}

	/**
	 * Whole years since a "yyyy-MM-dd" birth date; 0 when it does not parse.
	 */
	public static int calculateAge(String dob) {
		Calendar birth = Calendar.getInstance();
		try {
			birth.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dob));
		} catch (ParseException e) {
			return 0;
		}
		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == birth
				.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}

	/**
	 * Calories of a day, the way the Ultimo band counts them: (693 × kg − 4500) millionths of a
	 * kcal per step, plus, when the calorie basis is "bmr", the share of the day's BMR (Mifflin-St
	 * Jeor) for the minutes of that day gone by: all 1440 for a past day (diffDays > 0), the
	 * minutes since midnight for today, or the given minutes when isMinutesGiven.
	 */
	public static long getcalories(UserProfileModel profile, int steps, boolean isMinutesGiven, int minutes,
			long diffDays) {
		double weight = Double.parseDouble(profile.getWeight());
		if (!profile.getWeightUnit().equalsIgnoreCase("kg")) {
			weight = weight / 2.2046;
		}
		double stepCalories = (693 * weight - 4500) * steps / 1000000.0;
		double bmrCalories = 0;
		if (profile.getBMRUnit().equalsIgnoreCase("bmr")) {
			double height;
			if (profile.getHeightUnit().equalsIgnoreCase("cm")) {
				height = Double.parseDouble(profile.getHeight());
			} else {
				// feet'inches", e.g. 5'10"
				String[] heightinfeet = profile.getHeight().split("'");
				String[] heightinInch = heightinfeet[1].split("\"");
				height = (Double.parseDouble(heightinfeet[0]) + Double.parseDouble(heightinInch[0]) / 12) / 0.032808;
			}
			int age = calculateAge(profile.getDOB());
			double bmr = (10 * weight) + (6.25 * height) - (5 * age);
			bmr += profile.getGender().equalsIgnoreCase("Male") ? 5 : -161;
			int dayMinutes;
			if (isMinutesGiven) {
				dayMinutes = minutes;
			} else if (diffDays > 0) {
				dayMinutes = 1440;
			} else if (diffDays == 0) {
				Calendar now = Calendar.getInstance();
				dayMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
			} else {
				dayMinutes = 0;
			}
			bmrCalories = bmr * dayMinutes / 1440;
		}
		return Math.round(stepCalories + bmrCalories);
	}

	/**
	 * Decodes an image file scaled to width × height; null when the file can't be read.
	 */
	public static Bitmap resizeBitmap(int width, int height, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= width
				&& options.outHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Writes the bitmap as a PNG to path, creating its folder.
	 */
	public static void saveImageFile(Bitmap bitmap, String path) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
