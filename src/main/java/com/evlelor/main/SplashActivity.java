/*
 * Shows a splash screen that fades in. When the fade-in ends, a fade-out starts while a background
 * thread waits 2500 ms and then posts a message. That message opens the login screen and finishes
 * the splash. The handler is created on the UI thread in onAnimationEnd, so handleMessage runs
 * there; run only sleeps and signals.
 */
package com.evlelor.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.evlelor.dbhelper.DBHelper;

public class SplashActivity extends Activity implements Handler.Callback, Runnable, AnimationListener {

	private RelativeLayout linmain;

	private static DBHelper dbhelper;
	private Handler handler;
	/**
	 * Delay in milliseconds, counted from the end of the fade-in, not from onCreate.
	 */
	private int splash_interval = 2500;

	private EvlelorApplication appStorage;
	private String TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_splashscreen);

		appStorage = (EvlelorApplication) getApplicationContext();
		dbhelper = appStorage.getDbhelper();

		linmain = findViewById(R.id.splash_linmain);

		Animation animationfadein = AnimationUtils.loadAnimation(this, R.anim.alpha);
		animationfadein.setAnimationListener(this);
		linmain.startAnimation(animationfadein);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void run() {
		try {
			// Sleeps on the worker thread so the UI keeps drawing the fade-out; handler is already
			// set, because onAnimationEnd assigns it before starting this thread.
			Thread.sleep(splash_interval);
			handler.sendEmptyMessage(0);

		} catch (InterruptedException ex) {
			Log.e(TAG, ex.getMessage());
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// A splash left during the delay is finishing, and opens nothing.
		if (msg.what == 0 && !isFinishing()) {
			Intent intent = new Intent(this, LoginActivity.class);
			// Opens login without a transition animation, then finish removes the splash from the
			// back stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
		}
		// Returning false lets the Handler's own handleMessage run as well, and for a plain
		// Handler that does nothing.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAnimationEnd(Animation animation) {

		handler = new Handler(this);
		Thread thread = new Thread(this);
		thread.start();
		Animation fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.alphadecrease);
		linmain.clearAnimation();
		linmain.startAnimation(fadeAnimation);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}
}
