/*
 * Creates one DBHelper when the process starts, initialises the Cling SDK with an app id and
 * secret, and then creates and opens the database so activities can fetch the shared helper
 * through getDbhelper.
 */
package com.evlelor.main;

import android.app.Application;

import com.evlelor.dbhelper.DBHelper;
import com.tortavia.clingsdk.ClingSdk;

public class EvlelorApplication extends Application {
	private DBHelper dbhelper;

	public DBHelper getDbhelper() {
		return dbhelper;
	}

	public void setDbhelper(DBHelper dbhelper) {
		this.dbhelper = dbhelper;
	}

	@Override
	public void onCreate() {
		dbhelper = new DBHelper(this);
		// All three steps share one try, so if SDK init throws, the database is neither created
		// nor opened, and the error is only printed.
		try {
			ClingSdk.init(this, "YOUR_CLING_APP_ID", "YOUR_CLING_APP_SECRET");
			dbhelper.createDataBase();
			dbhelper.openDataBase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if (dbhelper != null)
			dbhelper.close();
	}
}
