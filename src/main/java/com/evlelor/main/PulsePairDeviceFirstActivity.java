/*
 * First screen of the pairing walkthrough: its next button opens PulsePairDeviceSecondActivity
 * without finishing this one, so Back returns here. The base activity receiver is registered in
 * onCreate and unregistered in onDestroy, keeping the two calls paired.
 */
package com.evlelor.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

public class PulsePairDeviceFirstActivity extends AppBaseActivity implements
		View.OnClickListener {
	private ImageView imgnext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_pulsepairdevice_first);
		initScreen();
		setListener();
		registerBaseActivityReceiver();
	}

	private void initScreen() {
		imgnext = findViewById(R.id.pulse_pairdevice_next);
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
		case R.id.pulse_pairdevice_next:
			Intent isecond = new Intent(this,
					PulsePairDeviceSecondActivity.class);
			// No finish() follows, so this screen stays on the back stack under the second step.
			startActivity(isecond);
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
