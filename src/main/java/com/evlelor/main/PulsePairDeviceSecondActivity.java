/*
 * Second screen of the pairing walkthrough: its next button opens PulsePairDeviceThirdActivity
 * while this screen stays on the back stack. Like the first step, it registers the base activity
 * receiver in onCreate and unregisters it in onDestroy.
 */
package com.evlelor.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

public class PulsePairDeviceSecondActivity extends AppBaseActivity implements
		View.OnClickListener {
	ImageView imgnext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_pulsepairdevice_second);
		initScreen();
		setListener();
		registerBaseActivityReceiver();
	}

	private void initScreen() {
		imgnext = findViewById(R.id.pulse_pairdevice_next1);
	}

	private void setListener() {
		imgnext.setOnClickListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pulse_pairdevice_next1:
			Intent i = new Intent(this, PulsePairDeviceThirdActivity.class);
			// This screen is not finished, so Back from the third step comes here.
			startActivity(i);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterBaseActivityReceiver();
	}

}
