/*
 * Base Android service that acts as a client of two other services, one for BLE communication and
 * one for networking. Each ServiceConnection stores the service object from the binder it receives
 * in a protected field and then calls an empty hook that subclasses override. On disconnect it
 * clears the field before calling the hook, so the hooks see null. The network side also runs the
 * service's Init() and calls its hook only when Init() returns true.
 */
package com.tortavia.clingsdk.base;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.bleservice.CommunicatorBinder;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.ServiceBinder;

public class ClingBaseService extends Service {
    String logTag = "ClingBaseService";
    protected ClingNetWorkService networkService = null;
    protected ClingCommunicatorService communicatorService = null;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected final ServiceConnection bleServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            ClingLog.logDebugInfo(logTag, "onServiceConnected() mBleServiceConnection entered.");
            // The cast assumes the bound service returns a CommunicatorBinder; any other IBinder
            // throws ClassCastException here.
            CommunicatorBinder binder = (CommunicatorBinder) service;
            communicatorService = binder.getService();

            onBleConnected();
        }

        public void onServiceDisconnected(ComponentName componentName) {
            ClingLog.logDebugInfo(logTag, "onServiceDisconnected().");
            communicatorService = null;
            onBleDisconnected();
        }
    };

    protected void onBleConnected() {

    }

    protected void onBleDisconnected() {

    }


    protected final ServiceConnection networkServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            ClingLog.logDebugInfo(logTag, "onServiceConnected() network entered.");

            ServiceBinder binder = (ServiceBinder) service;
            networkService = binder.getService();

            // If Init() fails, networkService stays assigned but onNetworkConnected() is not
            // called, so subclasses never hear of this connection.
            if (!networkService.Init()) {
                ClingLog.logError(logTag, "Unable to initialize mClingNetWorkService");
            } else {
                onNetworkConnected();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            networkService = null;
            onNetworkDisconnected();
        }
    };

    protected void onNetworkConnected() {

    }

    protected void onNetworkDisconnected() {

    }


    public void sleepQuietly(int time) {
        try {
            // An interrupt ends the wait early; the exception is printed and the thread's
            // interrupted status stays cleared.
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();

        }
    }
}
