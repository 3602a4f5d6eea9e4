/*
 * Android service that listens for incoming SMS and phone-state system broadcasts. It turns each
 * one into a ClingCallSmsModel stored in ClingDataManager and then announces it with an app-level
 * broadcast using one of its ACTION_ strings. The receiver is registered in onCreate and
 * unregistered in onDestroy. Call handling is a small state machine across broadcasts: ringing
 * sets missedCallPending and remembers the caller, off-hook clears the flag, and the next idle
 * reports a missed call only if the flag is still set. The announcements carry no extras, so the
 * details live only in ClingDataManager.
 */
package com.tortavia.clingsdk.systembroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.tortavia.clingsdk.base.AndroidUtils;
import com.tortavia.clingsdk.base.ClingBaseService;
import com.tortavia.clingsdk.base.ClingDataManager;
import com.tortavia.clingsdk.base.ClingLog;
import com.tortavia.clingsdk.model.ClingCallSmsModel;

/*
 * service to collect android SMS and phone state broadcasts
 */
public final class SystemBroadcastService extends ClingBaseService {

    // tag for logging debug info
    static String TAG = "ClingSystemBroadcastService";


    /**
     * Only ACTION_SMS, ACTION_INCOMING_CALL, ACTION_INCOMING_CALL_OFFHOOK and ACTION_MISSED_CALL
     * are sent by this class.
     */
    public static String ACTION_SMS = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_SMS";
    public static String ACTION_INCOMING_CALL = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL";
    public static String ACTION_INCOMING_CALL_OFFHOOK = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK";
    public static String ACTION_MISSED_CALL = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_MISSED_CALL";
    public static String ACTION_VOICE_MAIL = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_VOICE_MAIL";
    public static String ACTION_CALENDAR = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_CALENDAR";
    public static String ACTION_EMAIL = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_EMAIL";
    public static String ACTION_NEWS = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_NEWS";
    public static String ACTION_FITNESS_HEALTH = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_FITNESS_HEALTH";
    public static String ACTION_BUSINESS_FINANCE = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_BUSSNESS_FINANCE";
    public static String ACTION_LOCATION = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_LOCATION";
    public static String ACTION_ENTERTAINMENT = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_ENTERTAINMENT";

    /**
     * The receiver's filter is built from these two actions, and onReceive compares each intent's
     * action against them.
     */
    String smsAction = "android.provider.Telephony.SMS_RECEIVED";
    String phoneStateAction = "android.intent.action.PHONE_STATE";
    /**
     * missedCallPending is set on ringing and cleared by off-hook or by the idle state that
     * reports the miss. pendingNumber holds the resolved caller from ringing until the next idle
     * state.
     */
    boolean missedCallPending = false;
    String pendingNumber = null;


    // helper to resolve name from number
    static String resolveName(String sRawNumber) {
        // A null number gives "unknown". Otherwise the contact name is used when the lookup
        // returns a non-empty one, else the raw number, so "+15550100" with no matching contact
        // stays "+15550100".
        String sName = "unknown";
        if (sRawNumber != null) {
            sName = sRawNumber;
            String sLookedName = AndroidUtils.findContactName(sRawNumber);
            if (sLookedName != null && sLookedName.length() > 0) {
                sName = sLookedName;
            }
        }
        return sName;
    }

    static void broadcastAction(String action) {
        // Sent through the context from AndroidUtils with only an action set, so no call or SMS
        // details travel in the intent.
        AndroidUtils.getContext().sendBroadcast(new Intent(action));
    }


    protected final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sAction = intent.getAction();
            ClingLog.logDebugInfo(TAG, "got system broadcast: " + sAction);

            if (sAction.equals(smsAction)) {
                // this is an incoming SMS, parse each PDU into a call/SMS model
                Object[] pdus = (Object[]) intent.getExtras().get("pdus");
                if (pdus != null) {
                    for (int i = 0; i < pdus.length; i++) {
                        SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        ClingCallSmsModel celSmsModel = new ClingCallSmsModel();
                        // Type codes set in this class: 4 for SMS, 1 for ringing, 2 for a missed
                        // call.
                        celSmsModel.mnType = 4;
                        celSmsModel.mstrNameOrPhoneNo = resolveName(msg.getOriginatingAddress());
                        // The PDUs of one broadcast are the parts of one message, in order.
                        celSmsModel.mstrText = (i > 0 ? ClingDataManager.getInstance().getCallSmsModel().mstrText : "")
                                + msg.getMessageBody();
                        // Parts after the first are built from the text stored by the previous
                        // iteration, so parts "Hel" and "lo" leave "Hello" in the model. Each
                        // iteration replaces the stored model with the longer text.
                        ClingDataManager.getInstance().setCallSmsModel(celSmsModel);

                        ClingLog.logDebugInfo(TAG,
                                "SNS: from(%s): %s",
                                celSmsModel.mstrNameOrPhoneNo,
                                celSmsModel.mstrText);
                    }
                }
                // Sent once per system broadcast, not once per part, and still sent when the
                // broadcast has no PDUs.
                broadcastAction(ACTION_SMS);

            }
            else if (sAction.equals(phoneStateAction)) {
                // The state is read from TelephonyManager when the broadcast is handled, not from
                // the intent's extras.
                TelephonyManager telephony = (TelephonyManager)
                        context.getSystemService(Context.TELEPHONY_SERVICE);
                ClingCallSmsModel celCallModel = new ClingCallSmsModel();
                switch (telephony.getCallState()) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        // incoming, might miss the call
                        ClingLog.logDebugInfo(TAG, "got phone ringing");
                        celCallModel.mnType = 1;
                        celCallModel.mstrText = ClingCallSmsModel.STRING_PHONE_STATE_INCOMING_CALL;
                        ClingDataManager.getInstance().setCallSmsModel(celCallModel);

                        // A later off-hook clears this, so only a ring that goes straight to idle
                        // counts as missed.
                        missedCallPending = true;
                        String incomingPhoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                        // If the broadcast has no number, the previous pendingNumber is kept.
                        // After an idle state that value is null, which resolveName turns into
                        // "unknown".
                        if (incomingPhoneNumber != null && incomingPhoneNumber.length() > 0) {
                            pendingNumber = incomingPhoneNumber;
                        }
                        pendingNumber = resolveName(pendingNumber);

                        celCallModel.mstrNameOrPhoneNo = pendingNumber;
                        broadcastAction(ACTION_INCOMING_CALL);
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        ClingLog.logDebugInfo(TAG, "got phone idle");
                        // Ringing followed by idle reports a missed call. Ringing, then off-hook,
                        // then idle sends the off-hook action twice: once on off-hook and once on
                        // idle.
                        if (missedCallPending) {
                            celCallModel.mnType = 2;
                            celCallModel.mstrText = ClingCallSmsModel.STRING_PHONE_STATE_MISSED_CALL;
                            // pendingNumber is non-null here, because the flag is only ever set
                            // together with a resolveName result, which is never null.
                            celCallModel.mstrNameOrPhoneNo = new String(pendingNumber);
                            ClingDataManager.getInstance().setCallSmsModel(celCallModel);
                            broadcastAction(ACTION_MISSED_CALL);
                            missedCallPending = false;
                        }
                        else {
                            broadcastAction(ACTION_INCOMING_CALL_OFFHOOK);
                        }
                        // Cleared on every idle state, so a later ring without a number resolves
                        // to "unknown" rather than the old caller.
                        pendingNumber = null;
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        ClingLog.logDebugInfo(TAG, "got phone offhook");
                        if (missedCallPending) {
                            missedCallPending = false;
                        }
                        broadcastAction(ACTION_INCOMING_CALL_OFFHOOK);
                        break;
                    default:
                        ClingLog.logDebugInfo(TAG, "got unknown phone state: " + telephony.getCallState());
                }

            }
        }

    };

    /**
     * Must be paired with unregisterSystemReceiver. Unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    void registerSystemReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(smsAction);
        filter.addAction(phoneStateAction);
        registerReceiver(receiver, filter);
    }

    void unregisterSystemReceiver() {
        unregisterReceiver(receiver);
    }


    /**
     * Every client that binds receives this same binder instance.
     */
    private final IBinder binder = new ServiceBinder(this);

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // The receiver is registered after the base service is created, and onDestroy unregisters
        // it before the base is torn down, so registration and unregistration are paired once
        // each.
        super.onCreate();
        ClingLog.enableTag(TAG);

        registerSystemReceiver();
    }

    @Override
    public void onDestroy() {
        unregisterSystemReceiver();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both overrides only defer to ClingBaseService.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

}
