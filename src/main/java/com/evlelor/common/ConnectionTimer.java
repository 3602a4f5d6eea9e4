/*
 * A countdown timer whose ticks do nothing and which, when it runs out, broadcasts the
 * ACTION_DISCONNECTTIMER intent through its context.
 */
package com.evlelor.common;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

public class ConnectionTimer extends CountDownTimer  {

	Context mcontext;
	/**
	 * Sets no context; onFinish broadcasts through mcontext, which only the three-argument
	 * constructor sets.
	 */
	public ConnectionTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}
	public ConnectionTimer(Context  mContext,long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		mcontext=mContext;
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}


	@Override
	public void onFinish()
	{
		mcontext.sendBroadcast(new Intent("COM.EVLELOR.COMMON.ACTION_DISCONNECTTIMER"));

	}

}
