/*
 * Shows a set of stored device settings (three on/off switches, two screen-off times in seconds,
 * four measuring intervals and an idle alert with an hour window) and lets the user edit them and
 * push them to a connected device. onCreate binds the views, loads the saved settings row through
 * DBHelper and copies it into the views and the three toggle flags. Taps either flip a toggle or
 * open a number-picker dialog whose Done button writes the chosen value into the shared model and
 * its label. Edits stay in that in-memory model until Save builds a DeviceConfiguration, sends it
 * and only then writes the model back to the database.
 */
package com.evlelor.main;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlelor.common.Utils;
import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.PulseDeviceSettingsModel;
import com.tortavia.clingsdk.model.DeviceConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DeviceSettingsActivity extends AppBaseActivity implements OnClickListener
{

	private ImageView imgflipwrist, imgpresshold, imgidealalert, imgback;
	/**
	 * These flags mirror the model's 0/1 switch values so a tap knows which way to flip; they
	 * start true and are replaced by updateUI whenever a saved row is found.
	 */
	private boolean isFlipWrist = true, isPressAndHold = true, isEnableIdleAlert = true;
	private TextView txtNormalAutoOffTime, txtHeartrateAutoOffTime, txthr_intervaldaytime, txthr_intervalnighttime, txtskin_intervaldaytime, txtskin_intervalnighttime, txtwhenactivefor,
			txtstarttime, txtendtime;
	/**
	 * Shared mutable state: the toggle handlers, the dialog's Done handler and
	 * updateDeviceConfiguration all read and write this same instance, so edits accumulate here
	 * between Save taps.
	 */
	private PulseDeviceSettingsModel model;
	private DBHelper dbhelper;
	private EvlelorApplication appStorage;
	private RelativeLayout relSave;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_devicesettings);
		initScreen();
		setListener();
		// Registered here and unregistered in onDestroy, so the two calls stay paired over the
		// activity's lifetime.
		registerBaseActivityReceiver();
		// Runs after initScreen and setListener because updateUI writes into the views that
		// initScreen looks up.
		getPulseDeviceSettings();
	}

	private void initScreen()
	{
		imgback = findViewById(R.id.devicesettings_img_back);
		imgflipwrist = findViewById(R.id.devicesettings_img_toggleflipwrist);
		imgpresshold = findViewById(R.id.devicesettings_img_togglepresshold);
		txtNormalAutoOffTime = findViewById(R.id.devicesettings_txt_togglenormaloffdaytime);
		txtHeartrateAutoOffTime = findViewById(R.id.devicesettings_txt_togglenormaloffnighttime);
		txthr_intervaldaytime = findViewById(R.id.devicesettings_txt_measuringitnervalday);
		txthr_intervalnighttime = findViewById(R.id.devicesettings_txt_measuringitnervalnight);
		txtskin_intervaldaytime = findViewById(R.id.devicesettings_txt_skinmeasuringitnervalday);
		txtskin_intervalnighttime = findViewById(R.id.devicesettings_txt_skinmeasuringitnervalnight);
		imgidealalert = findViewById(R.id.devicesettings_img_toggleidelalert);
		txtwhenactivefor = findViewById(R.id.devicesettings_txt_whenactivefor);
		txtstarttime = findViewById(R.id.devicesettings_txt_starttime);
		txtendtime = findViewById(R.id.devicesettings_txt_endtime);
		appStorage = (EvlelorApplication) getApplicationContext();
		// The database helper is owned by the application object and shared, not created by this
		// activity.
		dbhelper = appStorage.getDbhelper();
		relSave = findViewById(R.id.devicesettings_rel_bottom);
	}

	private void setListener()
	{
		imgback.setOnClickListener(this);
		imgflipwrist.setOnClickListener(this);
		imgpresshold.setOnClickListener(this);
		txtNormalAutoOffTime.setOnClickListener(this);
		txtHeartrateAutoOffTime.setOnClickListener(this);
		txthr_intervaldaytime.setOnClickListener(this);
		txthr_intervalnighttime.setOnClickListener(this);
		txtskin_intervaldaytime.setOnClickListener(this);
		txtskin_intervalnighttime.setOnClickListener(this);
		imgidealalert.setOnClickListener(this);
		txtwhenactivefor.setOnClickListener(this);
		txtstarttime.setOnClickListener(this);
		txtendtime.setOnClickListener(this);
		relSave.setOnClickListener(this);
	}

	private void getPulseDeviceSettings()
	{
		model = dbhelper.getPulseDeviceSettings();
		// With no stored row, the views keep their layout defaults and all three toggle flags stay
		// true.
		if (model != null)
		{
			updateUI(model);
		}
	}

	private void updateUI(PulseDeviceSettingsModel model)
	{
		// Any value other than 1 counts as off, so only an exact 1 shows the switch as on.
		if (model.getFlipWrist() == 1)
		{
			this.isFlipWrist = true;
			imgflipwrist.setImageResource(R.drawable.toggle_on);
		}
		else
		{
			this.isFlipWrist = false;
			imgflipwrist.setImageResource(R.drawable.toggle_off);
		}

		if (model.getPressAndHold() == 1)
		{
			this.isPressAndHold = true;
			imgpresshold.setImageResource(R.drawable.toggle_on);
		}
		else
		{
			this.isPressAndHold = false;
			imgpresshold.setImageResource(R.drawable.toggle_off);
		}

		if (model.getEnableIdleAlert() == 1)
		{
			this.isEnableIdleAlert = true;
			imgidealalert.setImageResource(R.drawable.toggle_on);
		}
		else
		{
			this.isEnableIdleAlert = false;
			imgidealalert.setImageResource(R.drawable.toggle_off);
		}
		// Numbers are shown with a unit suffix, for example a stored 5 becomes "5 sec" and an
		// interval of 30 becomes "30 min".
		txtNormalAutoOffTime.setText(model.getNormalAutoOffTime() + " sec");
		txtHeartrateAutoOffTime.setText(model.getHeartRateAutoOffTime() + " sec");
		txthr_intervaldaytime.setText(model.getHeartRateIntervalDay() + " min");
		txthr_intervalnighttime.setText(model.getHeartRateIntervalNight() + " min");
		txtskin_intervaldaytime.setText(model.getSkinIntervalDay() + " min");
		txtskin_intervalnighttime.setText(model.getSkinIntervalNight() + " min");
		txtwhenactivefor.setText(model.getIdleAlertWhenInactive() + " min");
		// Start and end are whole hours shown zero-padded, for example 7 becomes "07:00" and 23
		// stays "23:00".
		txtstarttime.setText(String.format("%02d:00", model.getStartTime()));
		txtendtime.setText(String.format("%02d:00", model.getEndTime()));

	}

	@Override
	public void onClick(View v)
	{
		// One listener serves every clickable view, so the branch is chosen by the tapped view's
		// id.
		switch (v.getId())
		{
		case R.id.devicesettings_img_back:
			finish();
			break;

		case R.id.devicesettings_rel_bottom:
			updateDeviceConfiguration();
			break;

		case R.id.devicesettings_img_toggleflipwrist:
			// Each toggle changes the flag, the image and the model together so the three never
			// disagree; nothing reaches the device until Save.
			if (isFlipWrist)
			{
				isFlipWrist = false;
				imgflipwrist.setImageResource(R.drawable.toggle_off);
				model.setFlipWrist(0);
			}
			else
			{
				isFlipWrist = true;
				imgflipwrist.setImageResource(R.drawable.toggle_on);
				model.setFlipWrist(1);
			}
			break;

		case R.id.devicesettings_img_togglepresshold:
			if (isPressAndHold)
			{
				isPressAndHold = false;
				imgpresshold.setImageResource(R.drawable.toggle_off);
				model.setPressAndHold(0);
			}
			else
			{
				isPressAndHold = true;
				imgpresshold.setImageResource(R.drawable.toggle_on);
				model.setPressAndHold(1);
			}
			break;

		case R.id.devicesettings_txt_togglenormaloffdaytime:
			// Arguments are min, max, current value, title and unit; the title also acts as the
			// key the dialog's Done handler matches to decide which field to update.
			showNumberPickerDialog(2, 15, model.getNormalAutoOffTime(), "Normal Auto off Time", "Sec");
			break;

		case R.id.devicesettings_txt_togglenormaloffnighttime:
			showNumberPickerDialog(15, 60, model.getHeartRateAutoOffTime(), "Heartrate Auto off Time", "Sec");
			break;

		case R.id.devicesettings_txt_measuringitnervalday:
			showNumberPickerDialog(5, 120, model.getHeartRateIntervalDay(), "Measuring interval day", "Min");
			break;

		case R.id.devicesettings_txt_measuringitnervalnight:
			showNumberPickerDialog(5, 120, model.getHeartRateIntervalNight(), "Measuring interval night", "Min");
			break;

		case R.id.devicesettings_txt_skinmeasuringitnervalday:
			showNumberPickerDialog(5, 120, model.getSkinIntervalDay(), "Skin interval day", "Min");
			break;

		case R.id.devicesettings_txt_skinmeasuringitnervalnight:
			showNumberPickerDialog(5, 120, model.getSkinIntervalNight(), "Skin interval night", "Min");
			break;

		case R.id.devicesettings_img_toggleidelalert:
			if (isEnableIdleAlert)
			{
				isEnableIdleAlert = false;
				imgidealalert.setImageResource(R.drawable.toggle_off);
				model.setEnableIdleAlert(0);
			}
			else
			{
				isEnableIdleAlert = true;
				imgidealalert.setImageResource(R.drawable.toggle_on);
				model.setEnableIdleAlert(1);
			}
			break;

		case R.id.devicesettings_txt_whenactivefor:
			showNumberPickerDialog(30, 150, model.getIdleAlertWhenInactive(), "Idle inactive", "Min");
			break;

		case R.id.devicesettings_txt_starttime:
			// An empty unit tells the dialog to show the range 0 to 23 as hours.
			showNumberPickerDialog(00, 23, model.getStartTime(), "Start Time", "");
			break;

		case R.id.devicesettings_txt_endtime:
			showNumberPickerDialog(00, 23, model.getEndTime(), "End Time", "");
			break;
		default:
			break;
		}

	}

	private void updateDataIntoDatabase(PulseDeviceSettingsModel model)
	{
		dbhelper.updatePulseDeviceSettings(model);
	}

	/**
	 * Builds and shows a picker limited to min..max, preset to value; the chosen number is applied
	 * only when Done is tapped, through the title-keyed branches below.
	 */
	private void showNumberPickerDialog(int min, int max, int value, final String title, String unit)
	{
		final Dialog dialog = new Dialog(DeviceSettingsActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_pulse_device_settings_numberpicker);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		final NumberPicker npicker = dialog.findViewById(R.id.dialog_pulse_device_settings_numberpicker);
		npicker.setMaxValue(max);
		npicker.setMinValue(min);
		// With wrapping off the wheel stops at min and max instead of cycling from the last value
		// back to the first.
		npicker.setWrapSelectorWheel(false);
		// Only the hour pickers pass an empty unit, so only they get the "HH:00" formatter.
		if (unit.equalsIgnoreCase(""))
		{
			npicker.setFormatter(new NumberPicker.Formatter()
			{
				
				@Override
				public String format(int value)
				{
					// Each wheel entry is drawn as an hour, for example 9 appears as "09:00".
					return String.format("%02d:00", value);
				}
			});
			
			// Step the picker through its private method so the formatter is applied to the displayed value
			try
			{
				Method method = npicker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
				method.setAccessible(true);
				method.invoke(npicker, true);
			}
			catch (NoSuchMethodException e)
			{
				// Each failure is only printed; the dialog still opens and the picker simply keeps
				// its default display.
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
		}
		// Set after the stepping call so the stored value replaces the stepped one; with wrapping
		// off the picker keeps the value within min..max, so a stored 0 for the 2..15 picker would
		// show as 2.
		npicker.setValue(value);
		final TextView txtunit = dialog.findViewById(R.id.dialog_pulse_device_settings_txtUnit);
		final TextView txtTitle = dialog.findViewById(R.id.dialog_pulse_device_settings_txtTitle);
		final TextView txtdone = dialog.findViewById(R.id.dialog_pulse_device_settings_txtDone);
		txtunit.setText(unit);
		txtTitle.setText(title);
		txtdone.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Runs only while the dialog is still showing, so the write and dismissal happen
				// once per open dialog.
				if (dialog != null && dialog.isShowing())
				{
					// The branch is picked by the title text, compared ignoring case, so each
					// title passed from onClick must match one of these strings or the value is
					// silently dropped.
					if (title.equalsIgnoreCase("Normal Auto off Time"))
					{
						model.setNormalAutoOffTime(npicker.getValue());
						// The dialog writes capitalised units, for example a pick of 10 shows "10
						// Sec", while updateUI writes lowercase ones.
						txtNormalAutoOffTime.setText(npicker.getValue() + " Sec");
					}
					else if (title.equalsIgnoreCase("Heartrate Auto off Time"))
					{
						model.setHeartRateAutoOffTime(npicker.getValue());
						txtHeartrateAutoOffTime.setText(npicker.getValue() + " Sec");
					}

					else if (title.equalsIgnoreCase("Measuring interval day"))
					{
						model.setHeartRateIntervalDay(npicker.getValue());
						txthr_intervaldaytime.setText(npicker.getValue() + " Min");
					}

					else if (title.equalsIgnoreCase("Measuring interval night"))
					{
						model.setHeartRateIntervalNight(npicker.getValue());
						txthr_intervalnighttime.setText(npicker.getValue() + " Min");
					}

					else if (title.equalsIgnoreCase("Skin interval day"))
					{
						model.setSkinIntervalDay(npicker.getValue());
						txtskin_intervaldaytime.setText(npicker.getValue() + " Min");
					}

					else if (title.equalsIgnoreCase("Skin interval night"))
					{
						model.setSkinIntervalNight(npicker.getValue());
						txtskin_intervalnighttime.setText(npicker.getValue() + " Min");
					}

					else if (title.equalsIgnoreCase("Idle inactive"))
					{
						model.setIdleAlertWhenInactive(npicker.getValue());
						txtwhenactivefor.setText(npicker.getValue() + " Min");
					}

					else if (title.equalsIgnoreCase("Start Time"))
					{
						model.setStartTime(npicker.getValue());
						txtstarttime.setText(String.format("%02d:00", npicker.getValue()));
					}

					else if (title.equalsIgnoreCase("End Time"))
					{
						model.setEndTime(npicker.getValue());
						txtendtime.setText(String.format("%02d:00", npicker.getValue()));
					}
					// Closing the dialog does not save anything; the new value lives only in the
					// model until Save succeeds.
					dialog.dismiss();
				}
			}
		});
		// The listener does nothing; the value is read from the picker only when Done is tapped.
		npicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
			}
		});
		dialog.show();
	}

	protected void updateDeviceConfiguration()
	{
		// Copies every model field into the configuration one to one; the switch fields take the
		// model's 0/1 integers as they are.
		DeviceConfiguration devCfg = new DeviceConfiguration();
		devCfg.bActFlipWristEn = model.getFlipWrist();
		devCfg.bActHoldEn = model.getPressAndHold();
		// This interval is always sent as 1 and is not taken from the model or the screen.
		devCfg.nActHoldInterval = 1;
		devCfg.nScreenOffNormal = model.getNormalAutoOffTime();
		devCfg.nScreenOffHR = model.getHeartRateAutoOffTime();
		devCfg.hrDayInterval = model.getHeartRateIntervalDay();
		devCfg.hrNightInterval = model.getHeartRateIntervalNight();
		devCfg.tempDayInterval = model.getSkinIntervalDay();
		devCfg.tempNightInterval = model.getSkinIntervalNight();
		devCfg.bIdleAlertEn = model.getEnableIdleAlert();
		devCfg.idleAlertInterval = model.getIdleAlertWhenInactive();
		devCfg.idleAlertHourStart = model.getStartTime();
		devCfg.idleAlertHourEnd = model.getEndTime();

		// The connection object is looked up twice; when it is absent nothing is sent or saved and
		// the edits stay only in memory.
		if (Utils.getClingactor() != null)
		{
			Utils.getClingactor().setPerpheralConfiguration(devCfg);
			// The database is updated only after the configuration has been handed to the device,
			// so the stored row follows what was sent.
			updateDataIntoDatabase(model);
			Toast.makeText(this,"Pulse device settings updated successfully",Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this,"Please connect evlelor pulse device to update settings",Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Undoes the receiver registration made in onCreate.
		unRegisterBaseActivityReceiver();
	}

}
