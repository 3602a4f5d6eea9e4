/*
 * HomeActivity is the dashboard screen of the app. It reads stored per-day data through DBHelper
 * and shows daily tiles for steps or distance, sleep, water, calories and, on Pulse, heart rate
 * and skin temperature. It also draws MPAndroidChart graphs: a week of bars, a per-day sleep band,
 * or a per-day line. The saved deviceType picks one of two sync paths. Ultimo drives a
 * BluetoothDeviceActor and learns results from broadcasts caught by mBluetoothGattReceiver. Pulse
 * drives a ClingActor, whose ClingEventListener callbacks lead from sign-up or sign-in through
 * scanning and minute data to processMinuteData, which writes and rolls up the database. Both
 * paths end in updateUI, which refreshes every tile from the shared perDay, graphType, graphDate
 * and weekOfYear fields.
 */
package com.evlelor.main;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnScrollChangedListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.SlidingDrawer.OnDrawerScrollListener;
import android.widget.TextView;
import android.widget.Toast;

import com.evlelor.bgservice.ScanBgService;
import com.evlelor.common.BluetoothDeviceActor;
import com.evlelor.common.ClingActor;
import com.evlelor.common.ClingEventListener;
import com.evlelor.common.ConnectionTimer;
import com.evlelor.common.CustomMarkerView;
import com.evlelor.common.MyValueFormatter;
import com.evlelor.common.MyValueFormatterForSleep;
import com.evlelor.common.Utils;
import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.PerDayGoalModel;
import com.evlelor.model.PulseDeviceSettingsModel;
import com.evlelor.model.SleepDataModel;
import com.evlelor.model.UserGoalModel;
import com.evlelor.model.UserProfileModel;
import com.evlelor.model.UserScoreModel;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.Legend.LegendForm;
import com.github.mikephil.charting.components.Legend.LegendPosition;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.XAxis.XAxisPosition;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.YAxisLabelPosition;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.common.base.Predicate;
import com.tortavia.clingsdk.ClingSdk;
import com.tortavia.clingsdk.bleservice.BluetoothDeviceInfo;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.model.DeviceConfiguration;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.UserProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.RoundingMode;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as the click handler for every tile and graph button, and as the ClingEventListener for SDK
 * callbacks. Many of those callbacks have empty bodies, so those events are simply ignored here.
 */
public class HomeActivity extends AppBaseActivity implements OnClickListener, ClingEventListener {
	private SlidingDrawer drawer;
	/**
	 * Starts true because onCreate opens the drawer. The drawer scroll listener reads it so the
	 * background turns transparent only when a drag starts from the open state.
	 */
	private boolean isDrawerOpen = true;
	private RelativeLayout relWaterIntake, relSleep, relCaloriesBurned, relHeartRate;
	private ImageView imgSettings, imgDrawerButton, imgForward, imgReverse, imgProfile, imgGraphSteps, imgGraphWater,
			imgGraphSleep, imgGraphCalories, imgGraphHeartRate, imgGraphSkinTemp, imgGraphHeader,
			imgConnectedOrDisconnected;

	private TextView txtHeartRate, txtSkinTemp, currentday, txtCaloriesBurn, txtTotalSteps, txtStepUntilGoal,
			txtTotalStepsText, txtStepUntilGoalText, txtWaterIntake, txtSleep, txtProgress, txtTitle, txtGraphHeader,
			txtHeartRateTime, txtSkinTempTime;
	private ProgressBar progressbar, progressbarforPulse;
	/**
	 * Offset in days from today of the day on screen: 0 is today and -2 is two days ago. Forward
	 * presses never leave it above 0.
	 */
	private int datecounter = 0;
	private LinearLayout linTotalStep, linStepUntilGoal;
	/**
	 * Buffer filled by onDataSyncingMinuteData during a Pulse sync, then written to the database
	 * and cleared by processMinuteData.
	 */
	private ArrayList<MinuteData> minutedatalist;
	private EvlelorApplication appStorage;
	private UserProfileModel userprofile;
	private UserGoalModel usergoalmodel;
	/**
	 * progressDialog is the one sync dialog that every path dismisses before showing a new one.
	 * progress is separate and used only while resetBluetooth restarts the adapter.
	 */
	private ProgressDialog progressDialog, progress = null;;
	private boolean isNotificationEnable = true;
	/**
	 * When true the two step tiles show step counts; when false they show distance. The tile click
	 * handlers flip it.
	 */
	private boolean isStepGoal = true;
	private BluetoothDeviceActor BDA;
	private BluetoothAdapter btAdapter;
	/**
	 * onCreate sets FLOOR rounding, so 1.239 is shown as "1.23" and a distance is never rounded
	 * up.
	 */
	DecimalFormat df = new DecimalFormat("#.##");
	/**
	 * Values for the day on screen, set by updateUI. checkStepOrDistanceGoal and
	 * calculateDistanceUntil read them without touching the database.
	 */
	private int perDaytotalStep, perDayStepGoal;
	private double perDayDistnace;
	private SharedPreferences preferences;
	/**
	 * Read once in initialization. It decides which receiver is registered, which tiles are
	 * visible, and which sync path runs.
	 */
	private String deviceType;
	private ScrollView scroll_drawer;
	SwipeRefreshLayout swipeContainer;
	protected BarChart mChart;
	protected LineChart mLineChart;
	CustomMarkerView mv;
	/**
	 * Reused by every week chart: slot 0 is Sunday and slot 6 is Saturday, matching the labels in
	 * drawWeekChart.
	 */
	int[] weekValues = new int[7];
	/**
	 * graphType remembers which kind of chart is shown so updateUI can redraw the same kind.
	 * graphDate is the day whose week or day is charted.
	 */
	private String graphType = "steps", graphDate = "";
	/**
	 * Week number last drawn by displayGraph. Calendar week numbers start at 1, so setting this to
	 * 0 makes the next displayGraph call redraw.
	 */
	private int weekOfYear = 0;
	/**
	 * Set in onCreate so other classes can reach this screen's context.
	 */
	public static Context mcontext;

	/* Used for Cling Device */
	private ClingActor ca;
	/**
	 * Set by onClingSdkReady, or when a background-service actor is reused. checkSignup refuses to
	 * sign in or sign up until it is true.
	 */
	private boolean mbClingSdkReady = false;
	/**
	 * Formats "HH:mm" labels for chart slots and minute records. Slot labels must use exactly this
	 * form to match the time strings stored in the database.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
	private String clingEmail;
	UserScoreModel model = null;
	/**
	 * Makes the connected icon update only for the first minute record of a sync;
	 * onDataSyncingProgress clears it at completion.
	 */
	private boolean isSyncingStart = false;
	/**
	 * Taken from the application object in initialization and shared by the static helpers.
	 */
	private static DBHelper dbhelper;
	/**
	 * Set by onBackPressed, which has already paused the Cling devices, so onDestroy does not
	 * pause them again.
	 */
	private boolean isClingpause = false;
	/**
	 * Static so startBGService and isMyServiceRunning can work without an instance. onCreate and
	 * onResume set it to the current activity.
	 */
	private static Context context;

	/**
	 * Handles Ultimo sync broadcasts. Every failure-type action dismisses the sync dialog, stops
	 * the swipe spinner and cancels the connection timer kept in Utils, so a stale timer cannot
	 * fire after the attempt has ended.
	 */
	private BroadcastReceiver mBluetoothGattReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only the ACTION_SYNCSLEEPDATA branch reads this extra, to name the day in its toast.
			String syncdate = intent.getStringExtra("date");
			// Actions are compared without regard to case. Which of them actually arrive is
			// decided by the filter from Utils.makeIntentFilter.
			if (action.equalsIgnoreCase("COM.EVLELOR.COMMON.ACTION_GATT_CONNECTED")) {
				// Only the connected icon changes here; the dialog and timer stay, because the
				// sync is still running.
				imgConnectedOrDisconnected.setImageResource(R.drawable.device_connected);
			} else if (action.equalsIgnoreCase("COM.EVLELOR.COMMON.ACTION_DEVICE_NOT_FOUND")) {
				swipeContainer.setRefreshing(false);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (Utils.getTimer() != null) {
					Utils.getTimer().cancel();
				}
			} else if (action.equalsIgnoreCase("COM.EVLELOR.COMMON.ACTION_GATT_DISCONNECTED")) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				swipeContainer.setRefreshing(false);
				imgConnectedOrDisconnected.setImageResource(R.drawable.device_disconnected);
				if (Utils.getTimer() != null) {
					Utils.getTimer().cancel();
				}
			} else if (action.equalsIgnoreCase("COM.EVLELOR.COMMON.ACTION_CONNECT_FAIL")) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				swipeContainer.setRefreshing(false);
				if (Utils.getTimer() != null) {
					Utils.getTimer().cancel();
				}
			} else if (action.equalsIgnoreCase("COM.EVLELOR.COMMON.ACTION_SYNC_FAIL")) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(HomeActivity.this, "Failed to Sync data. Please try again", Toast.LENGTH_LONG).show();
				swipeContainer.setRefreshing(false);
				if (Utils.getTimer() != null) {
					Utils.getTimer().cancel();
				}
			} else if (action.equalsIgnoreCase("COM.EVLELOR.COMMON.ACTION_GATT_ERROR")) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				swipeContainer.setRefreshing(false);
				if (Utils.getTimer() != null) {
					Utils.getTimer().cancel();
				}
				// A GATT error does the same cleanup as the other failures and also turns the
				// Bluetooth adapter off and on again.
				resetBluetooth();
			} else if (action.equalsIgnoreCase("COM.EVLELOR.COMMON.ACTION_SET_DAY_DATA")) {
				// Success path for an Ultimo sync: clean up as on failure, then show today.
				Toast.makeText(HomeActivity.this, "Data sync successfully", Toast.LENGTH_SHORT).show();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				swipeContainer.setRefreshing(false);
				if (Utils.getTimer() != null) {
					Utils.getTimer().cancel();
				}
				String date;
				Calendar choosenDate = Calendar.getInstance();
				date = Utils.dateViewFormatter.format(choosenDate.getTime());
				graphDate = date;
				// Resetting weekOfYear to 0 stops displayGraph from skipping the redraw when
				// today's week is already on screen, so the new data appears.
				weekOfYear = 0;
				updateUI(date);
			} else if (action.equalsIgnoreCase("COM.EVLELOR.COMMON.ACTION_SYNCSLEEPDATA")) {
				Toast.makeText(HomeActivity.this, "Data sync for " + syncdate, Toast.LENGTH_SHORT).show();
			} else if (action.equalsIgnoreCase("COM.EVLELOR.COMMON.ACTION_DISCONNECTTIMER")) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(HomeActivity.this, "Failed to Sync data. Please try again", Toast.LENGTH_LONG).show();
				if (Utils.getTimer() != null) {
					Utils.getTimer().cancel();
				}
				swipeContainer.setRefreshing(false);
			} else if (action.equalsIgnoreCase("COM.EVLELOR.COMMON.ACTION_EXTENDSTIMER")) {
				if (Utils.getTimer() != null) {
					Utils.getTimer().cancel();
				}
				// Replaces any running timer with a fresh 20000 ms countdown that ticks every 1000
				// ms. It is stored in Utils so later broadcasts can cancel it.
				CountDownTimer connectionTimer = new ConnectionTimer(HomeActivity.this, 20000, 1000).start();
				Utils.setTimer(connectionTimer);
			} else if (action.equalsIgnoreCase("COM.EVLELOR.COMMON.ACTION_CANCELTIMER")
					|| action.equalsIgnoreCase("COM.EVLELOR.COMMON.ACTION_USERSETTINGS")) {
				// These two actions only cancel the timer; the dialog and spinner are left as they
				// are.
				if (Utils.getTimer() != null) {
					Utils.getTimer().cancel();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; requesting a window feature after content is set
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.homeactivity);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		df.setRoundingMode(RoundingMode.FLOOR);
		// Views are looked up and the receiver registered first, because the listeners attached
		// next and the drawer call below use those fields.
		initialization();
		setclickListener();
		registerBaseActivityReceiver();
		drawer.open();
		// Both statics are set before any sync starts. startBGService reads the static context,
		// and the Pulse path can reach it from checkAndSyncData.
		context = this;
		mcontext = this;
		// Build.VERSION.SDK is a string, so it is parsed before comparing. From API 23 on, sync
		// starts only if Utils.initLocation returns true. The 1002 branch of onActivityResult
		// calls checkAndSyncData again once GPS is on.
		if (Integer.valueOf(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.M) {
			if (Utils.initLocation(HomeActivity.this)) {
				checkAndSyncData();
			}
		} else {
			checkAndSyncData();
		}
	}

	/**
	 * Binds every view, reads the saved device type and sets up the swipe, scroll and drawer
	 * listeners. onCreate must call it before setclickListener.
	 */
	private void initialization() {
		preferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);

		drawer = findViewById(R.id.homeactivity_slidingDrawer);
		relWaterIntake = findViewById(R.id.homeactivity_rel_waterintake);
		relSleep = findViewById(R.id.homeactivity_rel_sleep);
		relCaloriesBurned = findViewById(R.id.homeactivity_rel_caloriesburned);
		progressbar = findViewById(R.id.homeactivity_Progress);
		progressbarforPulse = findViewById(R.id.homeactivity_Progress_pulse);
		txtTotalSteps = findViewById(R.id.homeactivity_txt_totalStep_value);
		txtStepUntilGoal = findViewById(R.id.homeactivity_txt_StepUntilGoal_value);
		txtTotalStepsText = findViewById(R.id.homeactivity_txt_totalStep);
		txtStepUntilGoalText = findViewById(R.id.homeactivity_txt_StepUntilGoal);
		txtHeartRate = findViewById(R.id.homeactivity_txt_heartRate_value);
		txtSkinTemp = findViewById(R.id.homeactivity_txt_SkinTemp_value);
		txtHeartRateTime = findViewById(R.id.homeactivity_txt_heartRate_time);
		txtSkinTempTime = findViewById(R.id.homeactivity_txt_SkinTemp_time);
		currentday = findViewById(R.id.homeactivity_txt_currentDay);
		txtCaloriesBurn = findViewById(R.id.homeactivity_txt_caloriesBurned_value);
		txtWaterIntake = findViewById(R.id.homeactivity_txt_waterintake_value);
		txtSleep = findViewById(R.id.homeactivity_txt_sleep_value);
		txtProgress = findViewById(R.id.homeactivity_txt_Progress_value);
		txtTitle = findViewById(R.id.homeactivity_txt_title);
		linTotalStep = findViewById(R.id.homeactivity_lin_totalStep);
		linStepUntilGoal = findViewById(R.id.homeactivity_lin_StepUntilGoal);
		imgForward = findViewById(R.id.homeactivity_img_nextDay);
		imgReverse = findViewById(R.id.homeactivity_img_previouDay);
		imgProfile = findViewById(R.id.homeactivity_img_Profile);
		imgConnectedOrDisconnected = findViewById(R.id.homeactivity_img_connectOrdisconnect);

		imgGraphSteps = findViewById(R.id.homeactivity_img_graph_step);
		imgGraphWater = findViewById(R.id.homeactivity_img_graph_water);
		imgGraphSleep = findViewById(R.id.homeactivity_img_graph_sleep);
		imgGraphCalories = findViewById(R.id.homeactivity_img_graph_calories);
		imgGraphHeartRate = findViewById(R.id.homeactivity_img_graph_HeartRate);
		imgGraphSkinTemp = findViewById(R.id.homeactivity_img_graph_Skintemp);
		imgGraphHeader = findViewById(R.id.homeactivity_img_graphHeader);
		txtGraphHeader = findViewById(R.id.homeactivity_txt_graphHeader);
		minutedatalist = new ArrayList<>();

		relHeartRate = findViewById(R.id.homeactivity_rel_heartrate);
		mChart = findViewById(R.id.chart);
		mLineChart = findViewById(R.id.Linechart);

		// With no saved type, the device is treated as Ultimo.
		deviceType = preferences.getString(getString(R.string.deviceType), getString(R.string.deviceTypeUltimo));
		// Pulse shows the heart-rate tile, the two extra graph buttons and its own title. Any
		// other type registers mBluetoothGattReceiver instead, so only the Ultimo path hears the
		// GATT broadcasts.
		if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypePulse))) {
			relHeartRate.setVisibility(View.VISIBLE);
			imgGraphHeartRate.setVisibility(View.VISIBLE);
			imgGraphSkinTemp.setVisibility(View.VISIBLE);
			txtTitle.setText(getString(R.string.strHomeEvlelorPulse));
		} else {
			registerReceiver(mBluetoothGattReceiver, Utils.makeIntentFilter());
		}
		userprofile = new UserProfileModel();
		usergoalmodel = new UserGoalModel();
		appStorage = (EvlelorApplication) getApplicationContext();
		dbhelper = appStorage.getDbhelper();
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		scroll_drawer = findViewById(R.id.content);
		// Pull-to-refresh is enabled only while the drawer content is scrolled to the top. Without
		// this, an upward drag inside the scroll view would start a sync. swipeContainer is
		// assigned just below, and this listener runs only on later scrolls.
		scroll_drawer.getViewTreeObserver().addOnScrollChangedListener(new OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				int scrollY = scroll_drawer.getScrollY();
				if (scrollY <= 0) {
					swipeContainer.setEnabled(true);
				} else {
					swipeContainer.setEnabled(false);
				}
			}
		});
		swipeContainer = findViewById(R.id.swipeContainer);
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// An Ultimo refresh runs only when the background service already holds a
				// connected actor. Otherwise nothing is started, and the pull's spinner stops.
				if (btAdapter.isEnabled()) {
					// For Ultimo the spinner is stopped first and turned back on only if a sync
					// request is actually sent.
					if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypeUltimo))) {
						swipeContainer.setRefreshing(false);
						if (ScanBgService.serviceBDA != null) {
							BDA = ScanBgService.serviceBDA;
							Utils.setBDA(ScanBgService.serviceBDA);
							if (BDA != null && BDA.isConnected()) {
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								swipeContainer.setRefreshing(true);
								progressDialog = ProgressDialog.show(HomeActivity.this, "", "Please wait syncing data",
										true);
								progressDialog.setCancelable(false);
								// The results of this request come back as the broadcasts handled
								// above; ACTION_SET_DAY_DATA ends the sync successfully.
								BDA.deviceIsReadyForCommunication("ReadStepsAndExerciseTime", 0, true, null);
							}
						}
					} else {
						// For Pulse the spinner keeps turning until onRequestMinuteDataReady,
						// processMinuteData, onLoginFailed or the no-network branch stops it.
						// Passing true reuses a service actor without signing in again.
						swipeContainer.setRefreshing(true);
						checkLoginAndSignUpForPulse(true);
					}
				} else {
					swipeContainer.setRefreshing(false);
					Utils.showBluetoothDialog("Alert", "Turn on Bluetooth to connect with Evlelor device.",
							HomeActivity.this);
				}
			}
		});
		// Scheme colors for animation
		swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light, android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		imgDrawerButton = findViewById(R.id.handle);
		imgSettings = findViewById(R.id.homeactivity_img_settings);

		// Opening restores the solid background and points the handle down. Closing, below,
		// records the state and points the handle up.
		drawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {
			public void onDrawerOpened() {
				drawer.setBackgroundResource(R.drawable.drawer_bg);
				isDrawerOpen = true;
				imgDrawerButton.setImageResource(R.drawable.btn_down);
			}
		});

		drawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {
			public void onDrawerClosed() {
				isDrawerOpen = false;
				imgDrawerButton.setImageResource(R.drawable.btn_up);
			}
		});

		// Only the start of a drag matters: when dragging from open, the background turns
		// transparent so the charts behind show through while the drawer moves.
		drawer.setOnDrawerScrollListener(new OnDrawerScrollListener() {
			@Override
			public void onScrollStarted() {
				if (isDrawerOpen) {
					// Posted to the UI thread because it changes a view's background.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							drawer.setBackgroundResource(R.drawable.drawer_bg_transparent);
						}
					});

				}
			}

			@Override
			public void onScrollEnded() {

			}
		});
	}

	/**
	 * Every view registered here goes to onClick, which tells them apart by comparing view
	 * identity.
	 */
	private void setclickListener() {
		relCaloriesBurned.setOnClickListener(this);
		relSleep.setOnClickListener(this);
		relWaterIntake.setOnClickListener(this);
		imgSettings.setOnClickListener(this);
		imgForward.setOnClickListener(this);
		imgReverse.setOnClickListener(this);
		imgProfile.setOnClickListener(this);
		linTotalStep.setOnClickListener(this);
		linStepUntilGoal.setOnClickListener(this);
		imgGraphSteps.setOnClickListener(this);
		imgGraphWater.setOnClickListener(this);
		imgGraphSleep.setOnClickListener(this);
		imgGraphCalories.setOnClickListener(this);
		imgGraphHeartRate.setOnClickListener(this);
		imgGraphSkinTemp.setOnClickListener(this);
	}

	/**
	 * With Bluetooth on, sync starts after a 1000 ms delay on the main thread. Pulse logs in
	 * through the Cling SDK. Other types first start NotificationService if it is not running,
	 * then run startSyncData. With Bluetooth off, a dialog is shown; the 1001 branch of
	 * onActivityResult calls this method again.
	 */
	public void checkAndSyncData() {
		if (btAdapter.isEnabled()) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypePulse))) {
						checkLoginAndSignUpForPulse(false);
					} else {
						if (!isNotificationServiceRunning()) {
							startService(new Intent(HomeActivity.this, NotificationService.class));
						}
						startSyncData();
					}
				}
			}, 1000);
		} else {
			Utils.showBluetoothDialog("Alert", "Turn on Bluetooth to connect with Evlelor device.", HomeActivity.this);
		}
	}

	/**
	 * Prepares the Pulse connection. clingEmail is "" when none was saved, and a network
	 * connection is required. If the background service already holds an actor, that actor is
	 * reused: it is pointed at this activity, disconnected if connected, and marked ready. A swipe
	 * stops there, while a start-up call also re-initializes the SDK and signs in. Without a
	 * service actor, the service is started and a new actor is made; onClingSdkReady later calls
	 * checkSignup. If the SDK is already ready, checkSignup runs at once.
	 */
	public void checkLoginAndSignUpForPulse(boolean isSwipe) {
		clingEmail = preferences.getString(getResources().getString(R.string.clingEmail), "");
		if (Utils.isNetworkAvailable(HomeActivity.this)) {
			if (ScanBgService.serviceClingActor != null) {
				Utils.setClingactor(ScanBgService.serviceClingActor);
				ca = Utils.getClingactor();
				Utils.getClingactor().setContext(HomeActivity.this);
				if (Utils.getClingactor().mbDeviceConnected) {
					Utils.getClingactor().disconnectDevice(true);
				}
				mbClingSdkReady = true;
				if (!isSwipe) {
					Utils.getClingactor().intializatioClingSDK();
					checkSignup();
				}
			} else {
				startBGService();
				if (!mbClingSdkReady) {
					ca = new ClingActor(HomeActivity.this);
					ca.intializatioClingSDK();
					ScanBgService.setClingActor(ca);
				} else {
					checkSignup();
				}
			}

		} else {
			// Without a network the swipe spinner is stopped here, because nothing else would stop
			// it.
			swipeContainer.setRefreshing(false);
			Utils.alertDialog(HomeActivity.this, "Please check your internet connectivity.");
		}
	}

	/**
	 * Ultimo only; other device types fall through with no effect. It reuses the actor held by the
	 * background service if there is one. Otherwise it creates an actor with device id 1,
	 * publishes it through Utils and starts the service. Both cases send "ClockAndUserSettings"
	 * behind a dialog that cannot be cancelled; the receiver's broadcasts dismiss it.
	 */
	private void startSyncData() {
		if (deviceType.equalsIgnoreCase(getResources().getString(R.string.deviceTypeUltimo))) {
			if (ScanBgService.serviceBDA != null) {
				BDA = ScanBgService.serviceBDA;
				Utils.setBDA(ScanBgService.serviceBDA);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = ProgressDialog.show(HomeActivity.this, "", "Please wait syncing data", true);
				progressDialog.setCancelable(false);
				// Sets the icon to the actor's current connection state before the request is
				// sent; broadcasts update it later.
				if (BDA.isConnected()) {
					imgConnectedOrDisconnected.setImageResource(R.drawable.device_connected);
				} else {
					imgConnectedOrDisconnected.setImageResource(R.drawable.device_disconnected);
				}
				BDA.deviceIsReadyForCommunication("ClockAndUserSettings", 0, true, null);
			} else {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = ProgressDialog.show(HomeActivity.this, "", "Please wait syncing data", true);
				progressDialog.setCancelable(false);
				BDA = new BluetoothDeviceActor();
				BDA.initialization(HomeActivity.this);
				BDA.setDeviceId(1);
				Utils.setBDA(BDA);
				BDA.deviceIsReadyForCommunication("ClockAndUserSettings", 0, true, null);
				startBGService();
			}
		}
	}

	/**
	 * Starts from an empty profile, then loads the stored profile and goal only when a user row
	 * exists. Otherwise usergoalmodel keeps its previous value.
	 */
	private void setUserValue() {
		userprofile = new UserProfileModel();
		if (dbhelper.checkisUserExist()) {
			userprofile = dbhelper.getUserProfile();
			if (userprofile.getImagePath() != null) {
				// The profile picture is scaled to 150 by 150 before display; a null bitmap leaves
				// the current image in place.
				Bitmap bitmap = Utils.resizeBitmap(150, 150, userprofile.getImagePath());
				if (bitmap != null) {
					imgProfile.setImageBitmap(bitmap);
				}
			}
			usergoalmodel = dbhelper.getUserGoal();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1001 returns from the Bluetooth prompt and retries sync with a fresh adapter. 1002
		// returns from location settings and retries only if GPS is now enabled, otherwise it
		// prompts again.
		switch (requestCode) {
		case 1001:
			btAdapter = BluetoothAdapter.getDefaultAdapter();
			checkAndSyncData();
			break;
		case 1002:
			final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				if (Utils.initLocation(HomeActivity.this)) {
					checkAndSyncData();
				}
				// Any open location alert is dismissed whether or not initLocation allowed sync to
				// start.
				if (Utils.adialog != null && Utils.adialog.isShowing()) {
					Utils.adialog.dismiss();
				}
			} else {
				if (Utils.adialog != null && Utils.adialog.isShowing()) {
					Utils.adialog.dismiss();
				}
				Utils.showDialogTostartLocation(HomeActivity.this);
			}

			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// The summary tiles close the drawer with its background transparent, highlight the
		// matching graph button and draw its chart for graphDate. The heart-rate and skin buttons
		// are reset only on Pulse, the only type that shows them.
		if (v == relCaloriesBurned) {
			drawer.setBackgroundResource(R.drawable.drawer_bg_transparent);
			drawer.animateClose();
			imgGraphSteps.setImageResource(R.drawable.steps_btn);
			imgGraphWater.setImageResource(R.drawable.water_btn);
			imgGraphSleep.setImageResource(R.drawable.sleep_btn);
			imgGraphCalories.setImageResource(R.drawable.calorie_hover_btn);
			if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypePulse))) {
				imgGraphHeartRate.setImageResource(R.drawable.heart_rate_btn);
				imgGraphSkinTemp.setImageResource(R.drawable.skintemp_btn);
			}
			displayGraph("calories", graphDate);

		} else if (v == relSleep) {
			drawer.setBackgroundResource(R.drawable.drawer_bg_transparent);
			drawer.animateClose();
			imgGraphSteps.setImageResource(R.drawable.steps_btn);
			imgGraphWater.setImageResource(R.drawable.water_btn);
			imgGraphSleep.setImageResource(R.drawable.sleep_hover_btn);
			imgGraphCalories.setImageResource(R.drawable.calorie_btn);
			if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypePulse))) {
				imgGraphHeartRate.setImageResource(R.drawable.heart_rate_btn);
				imgGraphSkinTemp.setImageResource(R.drawable.skintemp_btn);
			}
			displaygraphForSleep("sleep", graphDate);
		} else if (v == relWaterIntake) {
			drawer.setBackgroundResource(R.drawable.drawer_bg_transparent);
			drawer.animateClose();
			imgGraphWater.setImageResource(R.drawable.water_hover_btn);
			imgGraphSteps.setImageResource(R.drawable.steps_btn);
			imgGraphSleep.setImageResource(R.drawable.sleep_btn);
			imgGraphCalories.setImageResource(R.drawable.calorie_btn);
			if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypePulse))) {
				imgGraphHeartRate.setImageResource(R.drawable.heart_rate_btn);
				imgGraphSkinTemp.setImageResource(R.drawable.skintemp_btn);
			}
			displayGraph("waterintake", graphDate);

		} else if (v == imgForward) {
			datecounter++;
			if (datecounter <= 0) {
				String date;
				Calendar choosenDate = Calendar.getInstance();
				choosenDate.add(Calendar.DATE, datecounter);
				date = Utils.dateViewFormatter.format(choosenDate.getTime());
				graphDate = date;
				updateUI(date);
			} else {
				datecounter = 0;
			}
		} else if (v == imgReverse) {
			// Stepping back has no lower limit: with datecounter at -3, the screen shows the day
			// three days before today.
			String date;
			Calendar choosenDate = Calendar.getInstance();
			datecounter--;
			choosenDate.add(Calendar.DATE, datecounter);
			date = Utils.dateViewFormatter.format(choosenDate.getTime());
			graphDate = date;
			updateUI(date);

		} else if (v == imgSettings) {
			startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
		} else if (v == imgProfile) {
			Intent setgoalintent = new Intent(HomeActivity.this, NewGoalActivity.class);
			setgoalintent.putExtra("activity", "settings");
			startActivity(setgoalintent);

		} else if (v == linTotalStep) {
			// Flips between steps and distance and refreshes the tiles from the cached perDay
			// fields; the database is not read again.
			if (isStepGoal) {
				isStepGoal = false;
			} else {
				isStepGoal = true;
			}
			checkStepOrDistanceGoal();

		} else if (v == linStepUntilGoal) {
			if (isStepGoal) {
				isStepGoal = false;
			} else {
				isStepGoal = true;
			}
			checkStepOrDistanceGoal();
		} else if (v == imgGraphSteps) {
			imgGraphSteps.setImageResource(R.drawable.steps_hover_btn);
			imgGraphWater.setImageResource(R.drawable.water_btn);
			imgGraphSleep.setImageResource(R.drawable.sleep_btn);
			imgGraphCalories.setImageResource(R.drawable.calorie_btn);
			if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypePulse))) {
				imgGraphHeartRate.setImageResource(R.drawable.heart_rate_btn);
				imgGraphSkinTemp.setImageResource(R.drawable.skintemp_btn);
			}
			displayGraph("steps", graphDate);
		} else if (v == imgGraphWater) {
			imgGraphWater.setImageResource(R.drawable.water_hover_btn);
			imgGraphSteps.setImageResource(R.drawable.steps_btn);
			imgGraphSleep.setImageResource(R.drawable.sleep_btn);
			imgGraphCalories.setImageResource(R.drawable.calorie_btn);
			if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypePulse))) {
				imgGraphHeartRate.setImageResource(R.drawable.heart_rate_btn);
				imgGraphSkinTemp.setImageResource(R.drawable.skintemp_btn);
			}
			displayGraph("waterintake", graphDate);
		} else if (v == imgGraphSleep) {
			imgGraphSteps.setImageResource(R.drawable.steps_btn);
			imgGraphWater.setImageResource(R.drawable.water_btn);
			imgGraphSleep.setImageResource(R.drawable.sleep_hover_btn);
			imgGraphCalories.setImageResource(R.drawable.calorie_btn);
			if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypePulse))) {
				imgGraphHeartRate.setImageResource(R.drawable.heart_rate_btn);
				imgGraphSkinTemp.setImageResource(R.drawable.skintemp_btn);
			}
			displaygraphForSleep("sleep", graphDate);
		} else if (v == imgGraphCalories) {
			imgGraphSteps.setImageResource(R.drawable.steps_btn);
			imgGraphWater.setImageResource(R.drawable.water_btn);
			imgGraphSleep.setImageResource(R.drawable.sleep_btn);
			imgGraphCalories.setImageResource(R.drawable.calorie_hover_btn);
			if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypePulse))) {
				imgGraphHeartRate.setImageResource(R.drawable.heart_rate_btn);
				imgGraphSkinTemp.setImageResource(R.drawable.skintemp_btn);
			}
			displayGraph("calories", graphDate);
		} else if (v == imgGraphHeartRate) {
			imgGraphSteps.setImageResource(R.drawable.steps_btn);
			imgGraphWater.setImageResource(R.drawable.water_btn);
			imgGraphSleep.setImageResource(R.drawable.sleep_btn);
			imgGraphCalories.setImageResource(R.drawable.calorie_btn);
			imgGraphHeartRate.setImageResource(R.drawable.heart_rate_hover_btn);
			imgGraphSkinTemp.setImageResource(R.drawable.skintemp_btn);
			displayGraphForHeartAndSkin("heartrate", graphDate);
		} else if (v == imgGraphSkinTemp) {
			imgGraphSteps.setImageResource(R.drawable.steps_btn);
			imgGraphWater.setImageResource(R.drawable.water_btn);
			imgGraphSleep.setImageResource(R.drawable.sleep_btn);
			imgGraphCalories.setImageResource(R.drawable.calorie_btn);
			imgGraphHeartRate.setImageResource(R.drawable.heart_rate_btn);
			imgGraphSkinTemp.setImageResource(R.drawable.skintemp_hover_btn);
			displayGraphForHeartAndSkin("skintemp", graphDate);
		}

	}

	/**
	 * Draws one day's sleep as stacked bars. Each bar's stack is {3,0,0} for deep, {0,2,0} for
	 * light, or {0,0,1} otherwise, so the height shows the state. It redraws on every call,
	 * because weekOfYear does not apply here.
	 */
	private void displaygraphForSleep(String type, String date) {
		graphType = type;
		ArrayList<SleepDataModel> sleepList;
		int slots = 0;
		long minutes = 0;
		Date startDate = null;
		imgGraphHeader.setBackground(getResources().getDrawable(R.drawable.sleep_line));
		txtGraphHeader.setText("SLEEP");
		// Ultimo and Pulse keep sleep rows in separate tables, so the day's list comes from
		// different queries.
		if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypeUltimo)))
			sleepList = dbhelper.getPerdaysleep(date);
		else
			sleepList = dbhelper.getPerdaysleepForPulse(date);
		// The span from the first to the last stored record, in whole minutes. For example, 22:00
		// to 23:00 gives 60. If the last time is earlier than the first, as when records cross
		// midnight, minutes is negative and the full-day layout below is used.
		if (sleepList != null && sleepList.size() > 0) {
			String StartTime = sleepList.get(0).getTime();
			String endTime = sleepList.get(sleepList.size() - 1).getTime();
			try {
				startDate = Utils.timeFormat.parse(StartTime);
				Date endDate = Utils.timeFormat.parse(endTime);
				minutes = (endDate.getTime() - startDate.getTime()) / (60 * 1000);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		ArrayList<SleepDataModel> newlist;
		ArrayList<String> timelist = new ArrayList<String>();
		ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
		String time;
		// Pulse gets one bar per minute from the first record. A bar is deep only when the
		// matching record's deep value equals 60, and light only when its light value equals 60.
		if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypePulse))) {
			if (minutes > 0) {
				for (int i = 0; i < minutes; i++) {
					time = calTime(i, startDate);
					newlist = CheckSleepTime(sleepList, time.trim());
					timelist.add(time);
					if (newlist != null && newlist.size() > 0) {
						if (newlist.get(0).getDeepsleeptime() == 60) {
							entries.add(new BarEntry(new float[] { 3, 0, 0 }, i, time));
						} else if (newlist.get(0).getSlightsleeptime() == 60) {
							entries.add(new BarEntry(new float[] { 0, 2, 0 }, i, time));
						} else {
							entries.add(new BarEntry(new float[] { 0, 0, 1 }, i, time));
						}
					} else {
						entries.add(new BarEntry(new float[] { 0, 0, 1 }, i, time));
					}
				}
			} else {
				// With no usable span, the chart covers the whole day from 00:00: 1440 one-minute
				// bars for Pulse.
				try {
					startDate = Utils.timeFormat.parse("00" + ":" + "00");

				} catch (ParseException e) {
					e.printStackTrace();
				}

				for (int i = 0; i < 1440; i++) {
					time = calTime(i, startDate);
					newlist = CheckSleepTime(sleepList, time.trim());
					timelist.add(time);
					if (newlist != null && newlist.size() > 0) {
						if (newlist.get(0).getDeepsleeptime() == 60) {
							entries.add(new BarEntry(new float[] { 3, 0, 0 }, i, time));
						} else if (newlist.get(0).getSlightsleeptime() == 60) {
							entries.add(new BarEntry(new float[] { 0, 2, 0 }, i, time));
						} else {
							entries.add(new BarEntry(new float[] { 0, 0, 1 }, i, time));
						}
					} else {
						entries.add(new BarEntry(new float[] { 0, 0, 1 }, i, time));
					}
				}
			}
		} else {
			// Ultimo gets one bar per 10 minutes, labelled from 10 minutes after the first record.
			// A 60-minute span starting at 22:00 gives 6 bars, 22:10 through 23:00. A bar counts
			// as deep or light when the matching value equals 10.
			slots = (int) (minutes / 10);
			if (slots > 0) {
				for (int i = 0; i < slots; i++) {
					time = calTime((i + 1) * 10, startDate);
					newlist = CheckSleepTime(sleepList, time.trim());
					timelist.add(time);
					if (newlist != null && newlist.size() > 0) {
						if (newlist.get(0).getDeepsleeptime() == 10) {
							entries.add(new BarEntry(new float[] { 3, 0, 0 }, i, time));
						} else if (newlist.get(0).getSlightsleeptime() == 10) {
							entries.add(new BarEntry(new float[] { 0, 2, 0 }, i, time));
						} else {
							entries.add(new BarEntry(new float[] { 0, 0, 1 }, i, time));
						}
					} else {
						entries.add(new BarEntry(new float[] { 0, 0, 1 }, i, time));
					}
				}
			} else {
				try {
					startDate = Utils.timeFormat.parse("00" + ":" + "00");

				} catch (ParseException e) {
					e.printStackTrace();
				}

				// Full-day Ultimo layout: 143 bars labelled 00:10 through 23:50.
				for (int i = 0; i < 143; i++) {
					time = calTime((i + 1) * 10, startDate);
					newlist = CheckSleepTime(sleepList, time.trim());
					timelist.add(time);
					if (newlist != null && newlist.size() > 0) {
						if (newlist.get(0).getDeepsleeptime() == 10) {
							entries.add(new BarEntry(new float[] { 3, 0, 0 }, i, time));
						} else if (newlist.get(0).getSlightsleeptime() == 10) {
							entries.add(new BarEntry(new float[] { 0, 2, 0 }, i, time));
						} else {
							entries.add(new BarEntry(new float[] { 0, 0, 1 }, i, time));
						}
					} else {
						entries.add(new BarEntry(new float[] { 0, 0, 1 }, i, time));
					}
				}
			}
		}
		SleepDataModel model;
		// Totals for the legend. Pulse totals are divided by 60 first, giving the same scale as
		// Ultimo before the hours and minutes split.
		if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypeUltimo))) {
			model = dbhelper.getTotalSleepMinutes(date);
		} else {
			model = dbhelper.getTotalSleepMinutesForPulse(date);
			if (model != null) {
				model.setDeepsleeptime(model.getDeepsleeptime() / 60);
				model.setSlightsleeptime(model.getSlightsleeptime() / 60);
			}
		}
		BarDataSet dataset = new BarDataSet(entries, "");
		dataset.setDrawValues(false);
		// A negative spacing percentage leaves no gap between the many narrow bars, so they read
		// as one continuous band.
		dataset.setBarSpacePercent(-2f);
		// Colour order matches stack index: deep, light, then the third (awake) part, whose legend
		// label is left empty.
		dataset.setColors(getColors());
		if (model != null) {
			// Splits minutes into hours and minutes for the legend: 135 gives "2 hr 15 min". Hours
			// wrap at 24.
			int deephours = (model.getDeepsleeptime() / 60) % 24;
			int deepminutes = model.getDeepsleeptime() % 60;
			int lighthours = (model.getSlightsleeptime() / 60) % 24;
			int lightminutes = model.getSlightsleeptime() % 60;
			dataset.setStackLabels(new String[] { "Deep Sleep " + deephours + " hr " + deepminutes + " min",
					"Light Sleep " + lighthours + " hr " + lightminutes + " min", "" });
		} else {
			dataset.setStackLabels(new String[] { "Deep Sleep 0" + " hr " + "0" + " min",
					"Light Sleep 0" + " hr " + "0" + " min", "" });
		}
		mChart.setVisibility(View.VISIBLE);
		mLineChart.setVisibility(View.GONE);
		// The previous marker view is cleared before a new one is attached, so markers from the
		// old chart do not linger.
		if (mv != null)
			mv.removeAllViews();
		mChart.removeAllViews();
		mChart.setDrawBarShadow(false);
		mChart.setDrawValueAboveBar(false);
		mChart.setDescription("");
		mChart.setPinchZoom(false);
		// The day chart can be dragged sideways to reach bars off screen; zoom and scale stay
		// disabled.
		mChart.setDoubleTapToZoomEnabled(false); // disable scaling and enable
													// dragging
		mChart.setDragEnabled(true);
		mChart.setDrawGridBackground(false);
		mChart.setDragDecelerationEnabled(false);
		mChart.setScaleEnabled(false);

		// The marker is given the chart type and device type so it can format the touched value.
		mv = new CustomMarkerView(getApplicationContext(), R.layout.custom_marker_view_normal, type, deviceType);
		mChart.setDrawMarkerViews(true);
		mChart.setMarkerView(mv);

		Typeface mTf = Typeface.createFromAsset(getAssets(), "fonts/BebasNeue-Regular.ttf");
		XAxis xAxis = mChart.getXAxis();
		xAxis.setPosition(XAxisPosition.BOTTOM);
		xAxis.setTypeface(mTf);
		xAxis.setTextColor(Color.WHITE);
		xAxis.setTextSize(15f);
		xAxis.setAxisLineColor(getResources().getColor(R.color.Bluehome));
		xAxis.setDrawGridLines(false);
		xAxis.setSpaceBetweenLabels(3);

		YAxis leftAxis = mChart.getAxisLeft();
		leftAxis.setTypeface(mTf);
		leftAxis.setDrawGridLines(false);
		leftAxis.setDrawLabels(false);
		leftAxis.setEnabled(false);
		leftAxis.setLabelCount(8, false);
		leftAxis.setPosition(YAxisLabelPosition.OUTSIDE_CHART);

		YAxis rightAxis = mChart.getAxisRight();
		rightAxis.setDrawGridLines(false);
		rightAxis.setTypeface(mTf);
		rightAxis.setEnabled(false);
		rightAxis.setDrawGridLines(false);
		rightAxis.setDrawLabels(false);
		rightAxis.setLabelCount(8, false);
		Legend l = mChart.getLegend();
		l.setPosition(LegendPosition.ABOVE_CHART_LEFT);
		l.setForm(LegendForm.SQUARE);
		l.setEnabled(true);
		l.setFormSize(9f);
		l.setTextSize(12f);
		l.setTextColor(Color.WHITE);
		l.setXEntrySpace(4f);

		// The x labels are the slot times built above, one per bar, in the same order as the
		// entries.
		BarData data = new BarData(timelist, dataset);
		data.setValueTextSize(15f);
		data.setValueTypeface(mTf);
		if (type.equalsIgnoreCase("sleep")) {
			data.setValueFormatter(new MyValueFormatterForSleep());
		} else {
			data.setValueFormatter(new MyValueFormatter());
		}
		data.setValueTextColor(Color.WHITE);
		mChart.setData(data);
	}

	/**
	 * Three colours, one per stack index used by displaygraphForSleep: deep, light, then the rest.
	 */
	private int[] getColors() {
		int stacksize = 3;
		int[] colors = new int[stacksize];
		colors[0] = getResources().getColor(R.color.white);
		colors[1] = getResources().getColor(R.color.SlightSleep);
		colors[2] = getResources().getColor(R.color.Bluehome);
		return colors;
	}

	/**
	 * Draws a 7-bar week, Sunday to Saturday, for the week containing dateInWeek. It returns without
	 * drawing when the same week and type are already shown. Callers set weekOfYear to 0 wherever
	 * the data may have changed, to force a redraw. Values are written into the shared weekValues array.
	 */
	private void displayGraph(String type, String dateInWeek) {
		// Draws the week containing dateInWeek, Sunday to Saturday, for the given type.
		String date;
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(Utils.dateViewFormatter.parse(dateInWeek));
			int weeknumber = cal.get(Calendar.WEEK_OF_YEAR);
			// Both the week and the type must match for the redraw to be skipped; changing either
			// draws again.
			if (weekOfYear == weeknumber && graphType.equalsIgnoreCase(type)) {
				return;
			} else {
				weekOfYear = weeknumber;
			}
			// Move to Sunday of that week so index 0 lines up with the SUN label in
			// drawWeekChart. If dateInWeek does not parse, cal stays on the current day and
			// weekOfYear keeps its old value.
			cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		graphType = type;
		if (type.equalsIgnoreCase("calories")) {
			imgGraphHeader.setBackground(getResources().getDrawable(R.drawable.calorie_burn_line));
			txtGraphHeader.setText("CALORIES BURNED");
			PerDayGoalModel model;
			// diffDays is the number of whole days from the charted day's midnight to now. Integer
			// division truncates, so a day three days back, viewed at 15:00, gives 3. If a date
			// fails to parse, the previous value is kept.
			Date now = new Date();
			long diffDays = 0;
			for (int i = 0; i < 7; i++) {
				date = Utils.dateViewFormatter.format(cal.getTime());
				model = dbhelper.getUserPerDayGoalByDate(date, userprofile.getEmail());
				try {
					Date choosenDateFromUI = Utils.dateViewFormatter.parse(date);
					diffDays = (now.getTime() - choosenDateFromUI.getTime()) / (1000 * 60 * 60 * 24);
				} catch (Exception e) {

				}
				long totalCalorie = 0;
				if (model != null) {
					if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypeUltimo))) {
						// Ultimo calories are worked out from steps by Utils.getcalories, which
						// also takes diffDays. Pulse reads the calorie total stored for the day.
						totalCalorie = Utils.getcalories(userprofile, model.getTotalSteps(), false, 0, diffDays);
					} else {
						totalCalorie = model.getTotalCalories();
					}
				}
				// Adding one to DAY_OF_WEEK moves to the next calendar day, crossing month and
				// year ends as needed.
				cal.add(Calendar.DAY_OF_WEEK, 1);
				weekValues[i] = (int) totalCalorie;
			}
			drawWeekChart(weekValues, "calories");
		} else if (type.equalsIgnoreCase("waterintake")) {
			imgGraphHeader.setBackground(getResources().getDrawable(R.drawable.water_line));
			txtGraphHeader.setText("WATER INTAKE");
			for (int i = 0; i < 7; i++) {
				date = Utils.dateViewFormatter.format(cal.getTime());
				int glass = dbhelper.getUserPerDayWaterGoalByDate(date, userprofile.getEmail());
				cal.add(Calendar.DAY_OF_WEEK, 1);
				weekValues[i] = glass;
			}

			drawWeekChart(weekValues, "water");

		} else if (type.equalsIgnoreCase("sleep")) {
			imgGraphHeader.setBackground(getResources().getDrawable(R.drawable.sleep_line));
			txtGraphHeader.setText("SLEEP");
			for (int i = 0; i < 7; i++) {
				date = Utils.dateViewFormatter.format(cal.getTime());
				int totalSleepMinutes = dbhelper.getPerdayTotalSleepMinutes(date);
				cal.add(Calendar.DAY_OF_WEEK, 1);
				// Pulse sleep totals are divided by 60 to match the Ultimo scale, as updateUI
				// does.
				if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypePulse))) {
					totalSleepMinutes = totalSleepMinutes / 60;
				}
				weekValues[i] = totalSleepMinutes;
			}
			drawWeekChart(weekValues, "sleep");
		} else {
			imgGraphHeader.setBackground(getResources().getDrawable(R.drawable.step_line));
			txtGraphHeader.setText("STEPS");
			for (int i = 0; i < 7; i++) {
				date = Utils.dateViewFormatter.format(cal.getTime());
				int steps = dbhelper.getUserPerDayStepGoalByDate(date, userprofile.getEmail());
				cal.add(Calendar.DAY_OF_WEEK, 1);
				weekValues[i] = steps;
			}
			/* Refresh BarChart */

			drawWeekChart(weekValues, "steps");
		}
	}

	/**
	 * Draws a whole day of heart rate or skin temperature as a filled line. It has 143 points,
	 * 00:10 through 23:50, every 10 minutes. A point uses the first score record whose time equals
	 * its label, or 0 when there is none. Like the sleep chart, it ignores weekOfYear and redraws
	 * on every call.
	 */
	public void displayGraphForHeartAndSkin(String type, String date) {
		graphType = type;
		if (type.equalsIgnoreCase("heartrate")) {
			txtGraphHeader.setText("HEART RATE");
		} else {
			txtGraphHeader.setText("SKIN TEMPERATURE");
		}
		ArrayList<UserScoreModel> list = dbhelper.getUserScorebyDate(date);
		ArrayList<UserScoreModel> newlist;
		ArrayList<String> timelist = new ArrayList<String>();
		ArrayList<Entry> entries = new ArrayList<Entry>();
		for (int i = 0; i < 143; i++) {
			// Slot labels are built in the same "HH:mm" form as the stored score times, so
			// getFilterModel can match them exactly.
			String time = calTimeForHeartAndSkin((i + 1) * 10);
			newlist = getFilterModel(list, time.trim());
			timelist.add(time);
			if (newlist != null && newlist.size() > 0) {
				if (type.equalsIgnoreCase("heartrate")) {
					entries.add(new Entry(newlist.get(0).getHeartRate(), i, time));
				} else {
					entries.add(new Entry((float) newlist.get(0).getSkinTemp(), i, time));
				}
			} else {
				entries.add(new Entry(0, i, time));
			}
		}
		LineDataSet dataset = new LineDataSet(entries, "");
		dataset.setDrawValues(false);
		dataset.setDrawCircles(false);
		dataset.setDrawFilled(true);
		dataset.setDrawHorizontalHighlightIndicator(true);
		dataset.setDrawVerticalHighlightIndicator(false);

		// Line, fill and highlight share one colour per type, so the two kinds of chart can be
		// told apart.
		if (type.equalsIgnoreCase("heartrate")) {
			dataset.setColor(getResources().getColor(R.color.heartrateColor));
			dataset.setFillColor(getResources().getColor(R.color.heartrateColor));
			dataset.setHighLightColor(getResources().getColor(R.color.heartrateColor));
		} else {
			dataset.setColor(getResources().getColor(R.color.skintempColor));
			dataset.setFillColor(getResources().getColor(R.color.skintempColor));
			dataset.setHighLightColor(getResources().getColor(R.color.skintempColor));
		}

		mLineChart.setVisibility(View.VISIBLE);
		mChart.setVisibility(View.GONE);
		if (mv != null)
			mv.removeAllViews();
		mLineChart.removeAllViews();
		mLineChart.setDescription("");
		mLineChart.setPinchZoom(false);
		mLineChart.setDoubleTapToZoomEnabled(false); // disable scaling and
														// enable dragging
		mLineChart.setDragEnabled(true);
		mLineChart.setDrawGridBackground(false);
		mLineChart.setDragDecelerationEnabled(false);
		mLineChart.setScaleEnabled(false);

		mv = new CustomMarkerView(getApplicationContext(), R.layout.custom_marker_view, type, deviceType);
		mLineChart.setDrawMarkerViews(true);
		mLineChart.setMarkerView(mv);

		Typeface mTf = Typeface.createFromAsset(getAssets(), "fonts/BebasNeue-Regular.ttf");
		XAxis xAxis = mLineChart.getXAxis();
		xAxis.setPosition(XAxisPosition.BOTTOM);
		xAxis.setTypeface(mTf);
		xAxis.setTextColor(Color.WHITE);
		xAxis.setTextSize(15f);
		xAxis.setAxisLineColor(getResources().getColor(R.color.Bluehome));
		xAxis.setDrawGridLines(false);
		xAxis.setSpaceBetweenLabels(3);

		// The left axis is switched off and the right axis shows 5 white labels, so values are
		// read on the right.
		YAxis leftAxis = mLineChart.getAxisLeft();
		leftAxis.setTypeface(mTf);
		leftAxis.setDrawGridLines(false);
		leftAxis.setDrawLabels(true);
		leftAxis.setEnabled(false);
		leftAxis.setLabelCount(5, false);
		leftAxis.setPosition(YAxisLabelPosition.OUTSIDE_CHART);

		YAxis rightAxis = mLineChart.getAxisRight();
		rightAxis.setDrawGridLines(false);
		rightAxis.setTypeface(mTf);
		rightAxis.setEnabled(true);
		rightAxis.setDrawGridLines(false);
		rightAxis.setTextColor(Color.WHITE);
		rightAxis.setAxisLineColor(getResources().getColor(R.color.Bluehome));
		rightAxis.setDrawLabels(true);
		rightAxis.setLabelCount(5, false);
		Legend l = mLineChart.getLegend();
		l.setPosition(LegendPosition.BELOW_CHART_LEFT);
		l.setForm(LegendForm.SQUARE);
		l.setEnabled(false);
		l.setFormSize(9f);
		l.setTextSize(11f);
		l.setXEntrySpace(4f);

		LineData data = new LineData(timelist, dataset);
		data.setValueTextSize(15f);
		data.setValueTypeface(mTf);
		// Heart rate uses MyValueFormatter and skin temperature uses MyValueFormatterForSleep.
		if (type.equalsIgnoreCase("heartrate")) {
			data.setValueFormatter(new MyValueFormatter());
		} else {
			data.setValueFormatter(new MyValueFormatterForSleep());
		}
		data.setValueTextColor(Color.WHITE);
		// The chart rises over 500 ms when it is shown.
		mLineChart.animateY(500);
		mLineChart.setData(data);
	}

	/**
	 * Returns the score records whose time string equals time, ignoring case; the result is an
	 * empty list when none match. Guava's Collections2.filter returns a live view, so it is copied
	 * into a new ArrayList.
	 */
	private ArrayList<UserScoreModel> getFilterModel(ArrayList<UserScoreModel> scoreList,
			final String time) {
		Predicate<UserScoreModel> sameTime = new Predicate<UserScoreModel>() {
			@Override
			public boolean apply(UserScoreModel score) {
				return score.getTime().equalsIgnoreCase(time);
			}
		};
		Collection<UserScoreModel> matches = com.google.common.collect.Collections2.filter(scoreList,
				sameTime);
		return new ArrayList<UserScoreModel>(matches);
	}

	/**
	 * Same filtering as getFilterModel, applied to sleep records. Callers use only the first
	 * match.
	 */
	private ArrayList<SleepDataModel> CheckSleepTime(ArrayList<SleepDataModel> arrlistofcurrentsleeptime,
			final String time) {
		Predicate<SleepDataModel> sameTime = new Predicate<SleepDataModel>() {
			@Override
			public boolean apply(SleepDataModel sleep) {
				return sleep.getTime().equalsIgnoreCase(time);
			}
		};
		Collection<SleepDataModel> matches = com.google.common.collect.Collections2.filter(
				arrlistofcurrentsleeptime, sameTime);
		return new ArrayList<SleepDataModel>(matches);
	}

	/**
	 * Takes the hour and minute of startDate on today's calendar, adds minCount minutes and
	 * formats the result as "HH:mm". It wraps past midnight: a start of 23:55 plus 10 gives
	 * "00:05". The seconds are left unchanged, but the format drops them.
	 */
	private String calTime(int minCount, Date startDate) {
		Calendar calander = Calendar.getInstance();
		calander.set(Calendar.MINUTE, startDate.getMinutes());
		calander.set(Calendar.HOUR_OF_DAY, startDate.getHours());
		calander.add(Calendar.MINUTE, minCount);
		return timeFormat.format(calander.getTime());
	}

	/**
	 * Returns the time minCount minutes after midnight: 10 gives "00:10" and 1430 gives "23:50".
	 */
	private String calTimeForHeartAndSkin(int minCount) {
		Calendar calander = Calendar.getInstance();
		calander.set(Calendar.MINUTE, 0);
		calander.set(Calendar.HOUR_OF_DAY, 0);
		calander.add(Calendar.MINUTE, minCount);
		return timeFormat.format(calander.getTime());
	}

	/**
	 * Seven bars labelled SUN to SAT; values must hold at least 7 numbers in that order. Only the
	 * sleep type is converted from minutes to hours.
	 */
	private void drawWeekChart(int[] values, String type) {
		// Labels are fixed, so values must already be ordered Sunday first, as displayGraph fills
		// weekValues.
		ArrayList<String> labels = new ArrayList<String>();
		labels.add("SUN");
		labels.add("MON");
		labels.add("TUE");
		labels.add("WED");
		labels.add("THU");
		labels.add("FRI");
		labels.add("SAT");
		ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
		if (type.equalsIgnoreCase("sleep")) {
			for (int i = 0; i < 7; i++) {
				int hours = (values[i] / 60) % 24;
				int min = values[i] % 60;
				int minfinal = min;
				if (!deviceType.equalsIgnoreCase(getString(R.string.deviceTypePulse))) {
					minfinal = min * 100 / 60;
				}
				// Builds the bar height as the text "hours.fraction" and parses it. For Ultimo the
				// minutes are first scaled to hundredths of an hour, so 450 minutes gives 7 hours,
				// 30 minutes, minfinal 50, "7.50" and a bar of 7.5. For Pulse the minutes are kept
				// as they are, so the same total gives "7.30" and 7.3. The fraction has two digits, so
				// 7 hours 5 minutes gives "7.08" (Ultimo) or "7.05" (Pulse). Hours wrap at 24.
				String totalhr = hours + "." + (minfinal < 10 ? "0" : "") + minfinal;
				entries.add(new BarEntry(Float.valueOf(totalhr), i));
			}

		} else {
			for (int i = 0; i < 7; i++) {
				entries.add(new BarEntry(values[i], i));
			}
		}
		BarDataSet dataset = new BarDataSet(entries, "");
		// A 70 percent gap gives seven thin bars.
		dataset.setBarSpacePercent(70f);
		dataset.setDrawValues(false);

		// Each week type has its own bar colour. An unknown type keeps the data set's default
		// colour.
		if (type.equalsIgnoreCase("steps"))
			dataset.setColor(getResources().getColor(R.color.stepColor));

		else if (type.equalsIgnoreCase("water"))
			dataset.setColor(getResources().getColor(R.color.waterColor));
		else if (type.equalsIgnoreCase("sleep"))
			dataset.setColor(getResources().getColor(R.color.SleepColor));
		else if (type.equalsIgnoreCase("calories"))
			dataset.setColor(getResources().getColor(R.color.caloriesBurnColor));
		mChart.setVisibility(View.VISIBLE);
		mLineChart.setVisibility(View.GONE);
		if (mv != null)
			mv.removeAllViews();
		mChart.removeAllViews();
		mChart.setDrawBarShadow(false);
		// Unlike the sleep day chart, the week chart shows values above the bars and cannot be
		// dragged.
		mChart.setDrawValueAboveBar(true);
		mChart.setDescription("");
		mChart.setPinchZoom(false);
		mChart.setDoubleTapToZoomEnabled(false);
		mChart.setDragEnabled(false);
		mChart.setDrawGridBackground(false);
		mChart.setDragDecelerationEnabled(false);
		mChart.setScaleEnabled(false);

		mv = new CustomMarkerView(getApplicationContext(), R.layout.custom_marker_view_normal, type, deviceType);
		mChart.setDrawMarkerViews(true);
		mChart.setMarkerView(mv);

		Typeface mTf = Typeface.createFromAsset(getAssets(), "fonts/BebasNeue-Regular.ttf");
		XAxis xAxis = mChart.getXAxis();
		xAxis.setPosition(XAxisPosition.BOTTOM);
		xAxis.setTypeface(mTf);
		xAxis.setTextColor(Color.WHITE);
		xAxis.setTextSize(15f);
		xAxis.setAxisLineColor(getResources().getColor(R.color.Bluehome));
		xAxis.setDrawGridLines(false);
		xAxis.setSpaceBetweenLabels(3);

		YAxis leftAxis = mChart.getAxisLeft();
		leftAxis.setTypeface(mTf);
		leftAxis.setDrawGridLines(false);
		leftAxis.setDrawLabels(false);
		leftAxis.setEnabled(false);
		leftAxis.setLabelCount(8, false);
		leftAxis.setPosition(YAxisLabelPosition.OUTSIDE_CHART);

		YAxis rightAxis = mChart.getAxisRight();
		rightAxis.setDrawGridLines(false);
		rightAxis.setTypeface(mTf);
		rightAxis.setEnabled(false);
		rightAxis.setDrawGridLines(false);
		rightAxis.setDrawLabels(false);
		rightAxis.setLabelCount(8, false);
		Legend l = mChart.getLegend();
		l.setPosition(LegendPosition.BELOW_CHART_LEFT);
		l.setForm(LegendForm.SQUARE);
		l.setEnabled(false);
		l.setFormSize(9f);
		l.setTextSize(11f);
		l.setXEntrySpace(4f);

		BarData data = new BarData(labels, dataset);
		data.setValueTextSize(15f);
		data.setValueTypeface(mTf);
		if (type.equalsIgnoreCase("sleep")) {
			data.setValueFormatter(new MyValueFormatterForSleep());
		} else {
			data.setValueFormatter(new MyValueFormatter());
		}
		data.setValueTextColor(Color.WHITE);
		// Bars grow upward over 500 ms each time the week chart is drawn.
		mChart.animateY(500);
		mChart.setData(data);

	}

	/**
	 * Fills the two step tiles with either steps or distance, depending on isStepGoal. It reads
	 * perDaytotalStep, perDayStepGoal and perDayDistnace, so those must already be set for
	 * the day, as updateUI does before calling it.
	 */
	private void checkStepOrDistanceGoal() {
		if (isStepGoal) {
			txtTotalStepsText.setText("TOTAL STEPS");
			txtStepUntilGoalText.setText("STEPS UNTIL GOAL");
			// Once steps reach or pass the goal, the remaining count shows 0, never a negative
			// number.
			if (perDaytotalStep < perDayStepGoal) {
				int remainingStep = perDayStepGoal - perDaytotalStep;
				txtStepUntilGoal.setText(remainingStep + "");
			} else {
				txtStepUntilGoal.setText("0");
			}
			txtTotalSteps.setText(perDaytotalStep + "");
		} else {
			txtTotalStepsText.setText("TOTAL DISTANCE");
			txtStepUntilGoalText.setText("DISTANCE UNTIL GOAL");
			double km;
			// Ultimo distance is used as stored. Pulse distance is multiplied by 0.001 to reach
			// the same unit before formatting.
			if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypeUltimo))) {
				km = perDayDistnace;
			} else {
				km = perDayDistnace * 0.001;
			}

			if (userprofile.getDistanceUnit().equalsIgnoreCase("km")) {
				String distanceFormated = df.format(km);
				txtTotalSteps.setText(distanceFormated + " KM");
				// calculateDistanceUntil works in centimetres, so dividing by 100000 gives
				// kilometres. For height 170 and 2000 steps left: 0.45 times 170 is 76.5, times
				// 2000 is 153000, which gives 1.53 km.
				double distanceUntil = calculateDistanceUntil() / 100000;
				String disUntil = df.format(distanceUntil);
				txtStepUntilGoal.setText(disUntil + " KM");
			} else {
				// Kilometres are multiplied by 0.62137: 1.53 km gives 0.9507, shown as "0.95
				// MILES" after the floor rounding.
				double miles = km * 0.62137;
				String distanceFormated = df.format(miles);
				txtTotalSteps.setText(distanceFormated + " MILES");
				double distanceMiles = (calculateDistanceUntil() / 100000) * 0.62137;
				String disUntil = df.format(distanceMiles);
				txtStepUntilGoal.setText(disUntil + " MILES");
			}
		}

	}

	/**
	 * Returns the distance left to the step goal, in centimetres. Stride is 0.45 times the height
	 * in centimetres, and the result is stride times the remaining steps. It is 0 once the goal is
	 * reached.
	 */
	public double calculateDistanceUntil() {
		double distanceUntil;
		if (userprofile.getHeightUnit() != null && userprofile.getHeightUnit().equalsIgnoreCase("in")) {
			// Imperial height is parsed from a feet'inches" string. 5'10" splits into "5" and
			// "10", giving 70 inches; 70 times 2.54 is 177.8, cut to 177, for a stride of 79.65.
			String heightinfeet[] = userprofile.getHeight().split("'");
			String heightinInch[] = heightinfeet[1].split("\"");
			int totalinch = (Integer.valueOf(heightinfeet[0]) * 12) + Integer.valueOf(heightinInch[0]);
			double Stridelength = 0.45 * ((int) (totalinch * 2.54));
			int remainingStep = 0;
			if (perDaytotalStep < perDayStepGoal) {
				remainingStep = perDayStepGoal - perDaytotalStep;
			}
			distanceUntil = (Stridelength * remainingStep);
		} else {
			// Otherwise the height string is parsed as a whole number of centimetres.
			double Stridelength = 0.45 * Integer.parseInt(userprofile.getHeight());
			int remainingStep = 0;
			if (perDaytotalStep < perDayStepGoal) {
				remainingStep = perDayStepGoal - perDaytotalStep;
			}
			distanceUntil = (Stridelength * remainingStep);
		}
		return distanceUntil;
	}

	/**
	 * Looks for NotificationService among the running services by class name. It returns false
	 * when context is null or on any exception.
	 */
	boolean isNotificationServiceRunning() {
		try {
			if (context != null) {
				ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
					if ("com.evlelor.main.NotificationService".equalsIgnoreCase(service.service.getClassName())) {
						return true;
					}
				}
			}
		} catch (NullPointerException nullexpe) {

		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Dismisses any open sync dialog and unregisters the GATT receiver for Ultimo. For Pulse it
	 * also pauses the Cling devices, unless onBackPressed has already paused them.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (deviceType.equalsIgnoreCase(getResources().getString(R.string.deviceTypeUltimo))) {
			if (mBluetoothGattReceiver != null) {
				unregisterReceiver(mBluetoothGattReceiver);
			}
		}
		unRegisterBaseActivityReceiver();
		if (!isClingpause) {
			try {
				if (deviceType.equalsIgnoreCase(getResources().getString(R.string.deviceTypePulse))) {
					if (Utils.getClingactor() != null) {
						Utils.getClingactor().pauseClingDevices();
					}
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Pauses the Cling devices for Pulse and records that in isClingpause, so onDestroy skips it.
	 * It then closes every activity through the base class.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		try {
			if (deviceType.equalsIgnoreCase(getResources().getString(R.string.deviceTypePulse))) {
				if (Utils.getClingactor() != null) {
					Utils.getClingactor().pauseClingDevices();
				}
			}
		} catch (Exception e) {

		}
		isClingpause = true;
		closeAllActivities();
	}

	/**
	 * If Bluetooth is on, it is turned off behind a cancellable dialog. After 6000 ms the dialog
	 * is closed and the adapter is switched on if it is off. An adapter that was already off is
	 * simply switched on after the delay.
	 */
	protected void resetBluetooth() {
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter.isEnabled()) {
			progress = ProgressDialog.show(HomeActivity.this, "", "Please wait while we restart bluetooth for you",
					true);
			progress.setCancelable(true);
			mBluetoothAdapter.disable();
		}
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (progress != null && progress.isShowing()) {
					progress.cancel();
				}
				if (!mBluetoothAdapter.isEnabled()) {
					mBluetoothAdapter.enable();
				}
			}
		}, 6000);
	}

	/**
	 * Refreshes every tile for the given day and then redraws the chart of the current graphType
	 * at graphDate. This is the shared end point after a sync, a date change or a resume.
	 */
	protected void updateUI(String date) {
		PerDayGoalModel model = dbhelper.getUserPerDayGoalByDate(date, userprofile.getEmail());
		long diffDays = 0;
		Date now = new Date();
		try {
			Date choosenDateFromUI = Utils.dateViewFormatter.parse(date);
			// Whole days between the day's midnight and now. Any time today gives 0, shown as
			// "Today"; yesterday gives 1, and any other day shows its date text.
			diffDays = (now.getTime() - choosenDateFromUI.getTime()) / (1000 * 60 * 60 * 24);
			if (diffDays == 0)
				currentday.setText("Today");
			else
				currentday.setText(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		int userGoalStep = usergoalmodel.getSteps();
		int hours = 0;
		int min = 0;
		int totalSleepMinutes = dbhelper.getPerdayTotalSleepMinutes(date);
		// Pulse sleep totals are divided by 60 before splitting. Its heart-rate and skin tiles
		// show the day's stored reading and its time, or zeros at "00:00" when there is none.
		if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypePulse))) {
			totalSleepMinutes = totalSleepMinutes / 60;
			hours = (totalSleepMinutes / 60) % 24;
			min = totalSleepMinutes % 60;
			UserScoreModel scoreModel = dbhelper.getHeartRateAndSkinTempByDate(date);
			if (scoreModel != null) {
				txtHeartRate.setText(scoreModel.getHeartRate() + " BPM");
				txtHeartRateTime.setText(" at " + scoreModel.getTime());
				txtSkinTemp.setText(scoreModel.getSkinTemp() + " \u2103");
				txtSkinTempTime.setText(" at " + scoreModel.getTime());
			} else {
				txtHeartRate.setText(0 + " BPM");
				txtHeartRateTime.setText(" at 00:00");
				txtSkinTemp.setText(0 + " \u2103");
				txtSkinTempTime.setText(" at 00:00");
			}

		} else {
			// Ultimo sleep minutes are split directly: 450 gives 7 hr and 30 min.
			hours = (totalSleepMinutes / 60) % 24;
			min = totalSleepMinutes % 60;
		}
		String totalhr;
		// The minutes part is shown only when it is not 0, so 420 minutes reads "7 hr".
		if (min > 0)
			totalhr = hours + " hr " + min + " min";
		else
			totalhr = hours + " hr";
		if (model != null) {
			txtSleep.setText(totalhr);
			int totalstepnew = model.getTotalSteps();
			if (model.getTotalSteps() != 0) {
				// Integer percentage of the goal, capped at 100: 6500 steps against a 10000 goal
				// gives 65, and 12000 gives 100.
				int stepPercentage = model.getTotalSteps() * 100 / usergoalmodel.getSteps();
				if (stepPercentage > 100) {
					stepPercentage = 100;
				}
				progressbar.setProgress(stepPercentage);
				txtProgress.setText(stepPercentage + "%");
			} else {
				progressbar.setProgress(0);
				txtProgress.setText("0%");
			}
			if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypeUltimo))) {
				long totalCalorie = Utils.getcalories(userprofile, model.getTotalSteps(), false, 0, diffDays);
				txtCaloriesBurn.setText(totalCalorie + " Cal");
			} else {
				long totalCalorie = model.getTotalCalories();
				txtCaloriesBurn.setText(totalCalorie + " Cal");
			}

			int glass = dbhelper.getUserPerDayWaterGoalByDate(date, userprofile.getEmail());
			txtWaterIntake.setText(glass + " Glass");

			// These fields feed checkStepOrDistanceGoal, called below, and any later tile toggle.
			perDaytotalStep = totalstepnew;
			perDayStepGoal = userGoalStep;
			perDayDistnace = model.getDistance();
		} else {
			// With no stored row for the day, the step, progress and calorie tiles show zero.
			// Sleep and water still come from their own queries.
			txtTotalSteps.setText("0");
			progressbar.setProgress(0);
			txtSleep.setText(totalhr);
			txtProgress.setText("0%");
			txtWaterIntake.setText(dbhelper.getUserPerDayWaterGoalByDate(date, userprofile.getEmail()) + " Glass");
			long totalCalorie;
			if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypeUltimo))) {
				if (model != null && model.getTotalSteps() > 0) {
					totalCalorie = Utils.getcalories(userprofile, model.getTotalSteps(), false, 0, diffDays);
				} else {
					totalCalorie = 0;
				}
				txtCaloriesBurn.setText(totalCalorie + " Cal");
			} else {
				totalCalorie = 0;
				txtCaloriesBurn.setText(totalCalorie + " Cal");
			}

			perDaytotalStep = 0;
			perDayStepGoal = userGoalStep;
			perDayDistnace = 0;
		}
		checkStepOrDistanceGoal();
		// Redraws whichever chart was last shown, so a date change or sync keeps the same chart
		// type on screen.
		if (graphType.equalsIgnoreCase("heartrate") || graphType.equalsIgnoreCase("skintemp")) {
			displayGraphForHeartAndSkin(graphType, graphDate);
		} else if (graphType.equalsIgnoreCase("sleep")) {
			displaygraphForSleep(graphType, graphDate);
		} else {
			displayGraph(graphType, graphDate);
		}
	}

	/**
	 * Reloads the profile and goal, returns to today and clears weekOfYear, so the screen and
	 * charts show current data after returning from settings or goal screens.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setUserValue();
		context = this;
		datecounter = 0;
		String date;
		Calendar choosenDate = Calendar.getInstance();
		date = Utils.dateViewFormatter.format(choosenDate.getTime());
		graphDate = date;
		weekOfYear = 0;

		updateUI(date);
		if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypePulse))) {
			// For Pulse, a known actor that is not connected shows the disconnected icon; a
			// connected one leaves the icon as it is.
			if (Utils.getClingactor() != null && !Utils.getClingactor().mbDeviceConnected) {
				imgConnectedOrDisconnected.setImageResource(R.drawable.device_disconnected);
			}
		}
	}

	/**
	 * Starts ScanBgService only when it is not already running, and keeps its intent in
	 * ScanBgService.intentService. It relies on the static context that onCreate sets.
	 */
	public static void startBGService() {
		if (isMyServiceRunning() == false) {
			ScanBgService.intentService = new Intent(context, ScanBgService.class);
			context.startService(ScanBgService.intentService);
		}
	}

	/**
	 * Looks for ScanBgService among running services by class name. It returns false when context
	 * is null or any exception occurs.
	 */
	static boolean isMyServiceRunning() {
		try {
			if (context != null) {
				ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
					if ("com.evlelor.bgservice.ScanBgService".equalsIgnoreCase(service.service.getClassName())) {
						return true;
					}
				}
			}
		} catch (NullPointerException nullexpe) {
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Copies the database file, found at the path and name held in string resources, to the root
	 * of external storage. It copies only when that storage can be written and the file exists.
	 * Any exception is swallowed, so a failed copy gives no sign.
	 */
	protected void exportDatabse(String databaseName) {
		try {
			File sd = Environment.getExternalStorageDirectory();
			if (sd.canWrite()) {

				String backupDBPath = "Fitkatcopy.sqlite";
				File backupDB = new File(sd, backupDBPath);
				String currentDBPath = context.getString(R.string.DB_PATH) + context.getString(R.string.DB_NAME);
				File currentDB = new File(currentDBPath);

				if (currentDB.exists()) {
					@SuppressWarnings("resource")
					FileChannel src = new FileInputStream(currentDB).getChannel();
					@SuppressWarnings("resource")
					FileChannel dst = new FileOutputStream(backupDB).getChannel();
					// The whole source file is moved in one channel transfer starting at offset 0.
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
				}
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public void scanUpdatedData(ArrayList<BluetoothDeviceInfo> devices) {

	}

	/**
	 * Marks the SDK ready and goes straight to sign-up or sign-in.
	 */
	@Override
	public void onClingSdkReady() {
		mbClingSdkReady = true;
		checkSignup();
	}

	@Override
	public void onDeregisterDeviceFailed(String error) {

	}

	@Override
	public void onDeregisterDeviceFinished() {

	}

	@Override
	public void onDeviceConnected() {
		// Shows the connected icon and the Pulse progress bar, which onDataSyncingProgress then
		// advances.
		imgConnectedOrDisconnected.setImageResource(R.drawable.device_connected);
		progressbarforPulse.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDeviceDisconnected() {
		// Posted to the UI thread because it changes views.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				imgConnectedOrDisconnected.setImageResource(R.drawable.device_disconnected);
				progressbarforPulse.setVisibility(View.INVISIBLE);
			}
		});

	}

	@Override
	public void onLoginFailed(final String msg) {
		// An existing account is signed in with the user's password instead of signing up again.
		if (msg != null && msg.contains("Username Already Exists")) {
			ClingSdk.signIn(clingEmail, dbhelper.getUserProfile().getPassword());
		} else {
			// Any other failure hides the progress bar, closes the sync dialog and shows the
			// message on the UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progressbarforPulse.setVisibility(View.INVISIBLE);
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (msg != null) {
						showToast(msg);
					}
				}
			});
		}
	}

	@Override
	public void onLoginSucceeded() {
		// The signed-in actor is published to the background service and Utils, so later screens
		// and refreshes reuse it. Then device scanning starts.
		ScanBgService.setClingActor(ca);
		Utils.setClingactor(ca);
		if (Utils.getClingactor() != null) {
			Utils.getClingactor().startScanClingDevices();
		}
	}

	@Override
	public void onLogoutFailed(String error) {

	}

	@Override
	public void onLogoutSucceeded() {

	}

	@Override
	public void onRegisterDeviceFailed(String error) {

	}

	@Override
	public void onRequestMinuteDataFailed(String error) {

	}

	@Override
	public void onRequestMinuteDataReady(ArrayList<MinuteData> minuteDataList) {
		// Stops the pull-to-refresh spinner.
		swipeContainer.setRefreshing(false);
	}

	@Override
	public void onGetUserProfileFailed(String error) {

	}

	@Override
	public void onGetUserProfileSucceeded(UserProfile profile) {

	}

	@Override
	public void onSetUserProfileFailed(String error) {

	}

	@Override
	public void onSetUserProfileSucceeded() {

	}

	@Override
	public void onGotSosMessage() {

	}

	@Override
	public void onDataSyncedFromDevice() {

	}

	@Override
	public void onDataSyncingProgress(final float syncProgress) {
		// Progress below 0.90 moves the bar in percent, so 0.45 shows 45. Only an exact 1.0 ends
		// the sync and starts processMinuteData. Values from 0.90 up to below 1.0 change nothing.
		if (syncProgress < 0.90) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int progressforpulse = (int) (syncProgress * 100);
					progressbarforPulse.setProgress(progressforpulse);
				}
			});
		} else if (syncProgress == 1.0) {
			isSyncingStart = false;
			processMinuteData();
		}
	}

	@Override
	public void onDataSyncingMinuteData(MinuteData data) {
		// Records are only buffered here; nothing is written until the sync reports 1.0. The first
		// record of a sync switches the icon to connected on the UI thread.
		minutedatalist.add(data);
		if (!isSyncingStart) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					imgConnectedOrDisconnected.setImageResource(R.drawable.device_connected);
				}
			});
			isSyncingStart = true;
		}
	}

	@Override
	public void onDeviceInfoReceived(PERIPHERAL_DEVICE_INFO_CONTEXT info) {

	}

	@Override
	public void onFirmwareDownloadFailed(String error) {

	}

	@Override
	public void onFirmwareDownloadProgress(long downloaded) {

	}

	@Override
	public void onFirmwareDownloadSucceeded() {

	}

	@Override
	public void onFirmwareInfoFailed(String error) {

	}

	@Override
	public void onFirmwareInfoReceived(String info) {

	}

	@Override
	public void onFirmwareSpaceNotEnough() {

	}

	@Override
	public void onFirmwareUpgradeFailed(int errorCode) {

	}

	@Override
	public void onFirmwareUpgradeProgress(double progress) {

	}

	@Override
	public void onFirmwareUpgradeSucceeded() {

	}

	/**
	 * Stores each buffered record with its day and "HH:mm" time. It then rolls up each distinct
	 * day once, empties both lists and pushes the notification setting to the device. After a 2000
	 * ms delay on the main thread, it sends the stored device settings, closes the sync indicators
	 * and shows today.
	 */
	private void processMinuteData() {
		MinuteData model;
		Date date;
		String day, time;
		ArrayList<String> datelist = new ArrayList<>();
		for (int i = 0; i < minutedatalist.size(); i++) {
			model = minutedatalist.get(i);
			// The long literal keeps the conversion from seconds to milliseconds in long
			// arithmetic.
			date = new Date(model.getMinuteTimeStamp() * 1000L);
			day = Utils.dateViewFormatter.format(date);
			time = timeFormat.format(date);
			// Collects each day once, so records spread over two days lead to two roll-ups.
			if (datelist != null && !datelist.contains(day)) {
				datelist.add(day);
			}
			dbhelper.insertMinuteData(model, day, time, userprofile.getEmail());
		}

		if (datelist != null && datelist.size() > 0) {
			for (int i = 0; i < datelist.size(); i++) {
				dbhelper.rollUpMinuteDataByDate(datelist.get(i), userprofile.getEmail());
			}
		}
		if (datelist != null && datelist.size() > 0) {
			datelist.clear();
		}
		if (minutedatalist != null && minutedatalist.size() > 0) {
			minutedatalist.clear();
		}
		// The Pulse notification setting is read fresh from preferences, with true as the default.
		isNotificationEnable = preferences.getBoolean(getString(R.string.pulseNotificationEnable), true);
		if (Utils.getClingactor() != null) {
			Utils.getClingactor().updateNotification(isNotificationEnable);
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Handler handle = new Handler();
				handle.postDelayed(new Runnable() {

					@Override
					public void run() {
						updateDeviceConfiguration(dbhelper.getPulseDeviceSettings());
						progressbarforPulse.setVisibility(View.INVISIBLE);
						Toast.makeText(HomeActivity.this, "Data sync successfully", Toast.LENGTH_SHORT).show();
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}

						swipeContainer.setRefreshing(false);
						String date;
						Calendar choosenDate = Calendar.getInstance();
						date = Utils.dateViewFormatter.format(choosenDate.getTime());
						graphDate = date;
						// Clearing weekOfYear makes the week chart redraw with the newly stored
						// data.
						weekOfYear = 0;
						updateUI(date);
					}
				}, 2000);

			}
		});

	}

	/**
	 * Copies the stored Pulse settings into a DeviceConfiguration and sends it, but only when an
	 * actor exists. The hold interval is always 1, whatever is stored.
	 */
	private void updateDeviceConfiguration(PulseDeviceSettingsModel model) {
		DeviceConfiguration devCfg = new DeviceConfiguration();
		devCfg.bActFlipWristEn = model.getFlipWrist();
		devCfg.bActHoldEn = model.getPressAndHold();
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
		if (Utils.getClingactor() != null) {
			Utils.getClingactor().setPerpheralConfiguration(devCfg);
		}
	}

	/**
	 * Shows a non-cancellable sync dialog, then signs up when no Cling email is saved and signs in
	 * otherwise. Both need the SDK to be ready; without it, the dialog closes and a toast asks the
	 * user to retry. A sign-up that fails with "Username Already Exists" continues in
	 * onLoginFailed.
	 */
	public void checkSignup() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = ProgressDialog.show(HomeActivity.this, "", "Please wait syncing data", true);
		progressDialog.setCancelable(false);
		if (clingEmail == null || clingEmail.equalsIgnoreCase("")) {
			if (mbClingSdkReady) {
				progressbarforPulse.setVisibility(View.VISIBLE);
				String email = dbhelper.getuseremail();
				// The account email is made from the user's address by adding "_evleLorPulse" to
				// the part before "@". For "a@b" it becomes "a_evleLorPulse@b". The address must
				// contain "@", or the second index fails.
				String[] emailarray = email.toString().split("@");
				clingEmail = emailarray[0] + "_evleLorPulse" + "@" + emailarray[1];
				ClingSdk.signUp(clingEmail, dbhelper.getUserProfile().getPassword());
			} else {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				showToast("Cling sdk not ready, please try again");
			}
		} else {
			if (mbClingSdkReady) {
				progressbarforPulse.setVisibility(View.VISIBLE);
				ClingSdk.signIn(clingEmail, dbhelper.getUserProfile().getPassword());
			} else {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				showToast("Cling sdk not ready, please try again");
			}
		}
	}

	/**
	 * Posts the toast to the UI thread, so it can be called off the main thread.
	 */
	private void showToast(final String text) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(HomeActivity.this, text, Toast.LENGTH_SHORT).show();

			}
		});
	}
}
