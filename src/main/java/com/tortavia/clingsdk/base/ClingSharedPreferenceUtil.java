/*
 * Stores per-user SDK settings in the private "cling" SharedPreferences file through one shared
 * instance from getInstance. Reminders and daily goals are kept as string sets under keys suffixed
 * with the current member id (see memberKey), so each profile's data stays separate. They are
 * rewritten whole: read the set, parse each string back into a model, change the collection, clear
 * the key, then save it again. Upload times, flags, the access token, device addresses and the
 * last location sit in single keys, and every write uses commit, which blocks until the write
 * finishes.
 */
package com.tortavia.clingsdk.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.model.DailyGoalModel;
import com.tortavia.clingsdk.model.UserProfileModel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

//this class provides common functions for accessing shared preference

public class ClingSharedPreferenceUtil {

    private static String TAG = ClingSharedPreferenceUtil.class.getSimpleName();

    private SharedPreferences prefs;

    /**
     * Package-private so PreferenceHolder builds the instance. Enabling TAG lets the logDebugInfo
     * calls below pass ClingLog's tag filter, though they still need SDK debug mode.
     */
    ClingSharedPreferenceUtil(){
        ClingLog.enableTag(TAG);
        Context context = AndroidUtils.getContext();
        // prefs stays null when AndroidUtils gives no context, and every accessor dereferences it,
        // so a context must be available before getInstance is first called.
        if (context!=null)
            prefs = context.getSharedPreferences("cling", Context.MODE_PRIVATE);
    }

    /**
     * Returns the single instance held by PreferenceHolder; the JVM builds it once, when that
     * class is first initialized.
     */
    public static ClingSharedPreferenceUtil getInstance(){
        return PreferenceHolder.instance;
    }

    public String reminderToString(PERIPHERAL_USER_REMINDER_CONTEXT reminder){
        return reminder.toString();
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    /**
     * Removes only the current member's goals; sets stored under other member ids stay.
     */
    public void clearDailyGoals(){
        String ktemp = memberKey("cling_dailygoal_key"); //make dailygoal key belong to member
        prefs.edit().remove(ktemp).commit();
    }

    /**
     * Formats with Locale.US so the digits stay ASCII; e.g. "cling_reminder_key" for member 42
     * gives "cling_reminder_key_42", and with no profile the id is 0, giving
     * "cling_reminder_key_0".
     */
    private String memberKey( String key){
        int memberID = 0;
        UserProfileModel userProfile = ClingDataManager.getInstance().getUserProfile();
        if (userProfile!=null)
            memberID = userProfile.mMemberId;
        return String.format(Locale.US, "%s_%d", key, memberID);
    }
    //this is to store accesstoken into perference
    public void setAccessToken(String accesstoken) {
        // A null token removes the key instead of storing null.
        if (accesstoken == null)
            prefs.edit().remove("cling_user_access_token_key").commit();
        else
            putString("cling_user_access_token_key", accesstoken);
    }

    private String lastUploadTimeKey(){
        return memberKey("lastUploadTime");
    }



    //to store daily steps,sleep,calories with day timestamp
    public void addDailyGoal(DailyGoalModel dailyGoal) {
        //an entry with the same timestamp keeps the stored one
        Set<DailyGoalModel> existingdailygoals = new HashSet<>();
        String key = memberKey("cling_dailygoal_key"); //make dailygoal key belong to member
        Set<String> keyVals = prefs.getStringSet(key, null);
        if (keyVals != null) {
            for (String k : keyVals) {
                // parseDailyGoal returns null for unreadable strings; those nulls are collected
                // here but saveDailyGoals skips them, so such entries are gone after the rewrite.
                DailyGoalModel g = parseDailyGoal(k);
                if (g != null && g.time ==dailyGoal.time )
                    return;

                existingdailygoals.add(g);
            }
        }
        existingdailygoals.add(dailyGoal);

        // Clearing before saving replaces the whole set, and every kept goal is re-serialized
        // through dailyGoalToString.
        clearDailyGoals();
        saveDailyGoals(existingdailygoals);
    }


    public void saveDailyGoalKeys(Set<String> keys){
        String ktemp = memberKey("cling_dailygoal_key"); //make dailygoal key belong to member
        prefs.edit().putStringSet(ktemp, keys).commit();
    }

    public void saveDailyGoals(Set<DailyGoalModel> dailygoals) {
        // An empty input still writes an empty set under the member key.
        Set<String> keyVals = new HashSet();
        for (DailyGoalModel g : dailygoals) {
            if (g != null)//skip null entries
                keyVals.add(dailyGoalToString(g));
        }
        ClingLog.logDebugInfo(TAG, "total dailygoal string: " + keyVals.size());
        saveDailyGoalKeys(keyVals);
    }


    public void saveReminderKeys(Set<String> keys){
        // A null set writes nothing. saveReminders passes null when it has no non-null reminders,
        // so after clearReminders the key stays absent and getReminders returns null.
        if (keys!=null) {
            String ktemp = memberKey("cling_reminder_key"); //make reminder key belong to member
            prefs.edit().putStringSet(ktemp, keys).commit();
        }
    }

    public void saveReminders(Set<PERIPHERAL_USER_REMINDER_CONTEXT> reminders){
        Set<String> keyVals=null;
        for (PERIPHERAL_USER_REMINDER_CONTEXT r:reminders){
            if (r==null)
                continue;
            if (keyVals == null)
                keyVals = new HashSet();

            keyVals.add(reminderToString(r));
        }
        saveReminderKeys(keyVals);
    }


    public void saveBleDeviceAddress(String deviceKey, String deviceAddress){
        if (deviceKey==null || deviceAddress==null)
            return;

        // The first address stored for a key wins. Later addresses for the same key are ignored.
        if (findBleAddress(deviceKey)!=null){
            return; //already saved for this device key, no update is needed.
        }

        // A copy: the set the preferences hold must not be changed in place, or the new entry may
        // never be written.
        Set<String> keyVals = prefs.getStringSet("cling_ble_device_address_key", null);
        keyVals = (keyVals == null) ? new HashSet<String>() : new HashSet<String>(keyVals);
        // Stored as "key,address". findBleAddress splits on the first comma to read it back.
        keyVals.add(deviceKey+","+deviceAddress);

        for (String e:keyVals)
            ClingLog.logDebugInfo(TAG, "saved device addr: "+e);

        prefs.edit().putStringSet("cling_ble_device_address_key", keyVals).commit();
    }

    public String dailyGoalToString(DailyGoalModel dailyGoal){
        return dailyGoal.toString();
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public long getLong(String key) {
        // Returns 0 when the key is absent.
        return prefs.getLong(key, 0);
    }

    //for backward compatiable
    public long getLastUploadSportTime() {
        long value = 0;
        String key = memberKey("lastUploadSportTime");
        // A value stored as a float makes getLong throw ClassCastException; the fallback reads the
        // float and truncates it to long.
        try {
            value = prefs.getLong(key, 0);
        } catch (ClassCastException e) {
            value = (long) prefs.getFloat(key, 0);
        }
        return value;
    }

    public void setLastUploadSportTime(long timeStamp) {
        putLong(memberKey("lastUploadSportTime"), timeStamp);
    }

    public DailyGoalModel parseDailyGoal(String goalStr) {
        // Null, or a string over 500 characters, gives null before any splitting.
        if (goalStr == null || goalStr.length() > 500) {
            return null;
        }
        DailyGoalModel g = new DailyGoalModel();
        String[] keyVal = goalStr.split(",");
        // Needs exactly four comma-separated fields. Each is split at ':' and only the text after
        // the first colon is used, by position, so field names are ignored. Example:
        // "t:100,s:8,p:9000,c:2000" gives time 100, sleepgoal 8, stepsgoal 9000, caloriesgoal
        // 2000.
        if (keyVal.length != 4) {
            return null;
        }
        for (int i = 0; i < keyVal.length; i++) {
            String[] t = keyVal[i].split(":");
            if (t.length < 2) {
                return null;
            }
            switch (i) {
                case 0:
                    // Long.valueOf and Integer.valueOf throw NumberFormatException on a
                    // non-numeric value, and it propagates to the caller.
                    g.time = Long.valueOf(t[1]);
                    break;
                case 1:
                    g.sleepgoal = Integer.valueOf(t[1]);
                    break;
                case 2:
                    g.stepsgoal = Integer.valueOf(t[1]);
                    break;
                case 3:
                    g.caloriesgoal = Integer.valueOf(t[1]);
                    break;
                default:
                    break;
            }

        }


        return g;
    }

    public Set<PERIPHERAL_USER_REMINDER_CONTEXT> getReminders(boolean allAlarms){
        Set<PERIPHERAL_USER_REMINDER_CONTEXT> r = null;

        String ktemp = memberKey("cling_reminder_key"); //make reminder key belong to member

        Set<String> keyVals = prefs.getStringSet(ktemp, null);
        // Returns null, not an empty set, when the member has no stored reminders; callers such as
        // addReminder check for it.
        if (keyVals == null) {
            ClingLog.logDebugInfo(TAG, "reminder key ="+ktemp+", got null");
            return null;
        }


        // TreeSet orders reminders by their natural ordering, and of two that compare equal only
        // the first added is kept.
        r = new TreeSet<>();
        Iterator<String> iterator = keyVals.iterator();
        for (;iterator.hasNext();) {
            String k = iterator.next();
            PERIPHERAL_USER_REMINDER_CONTEXT reminder = parseReminder(k);
            if (reminder!=null) {
                r.add(reminder);
                ClingLog.logDebugInfo(TAG, "getReminders(%s): %d:%d", k, reminder.hour, reminder.minute);
            }
        }

        if (allAlarms){
            ClingLog.logDebugInfo(TAG, "got all alarms: "+r.size());
            return r;
        }

        // Without allAlarms, o'clock alarms are left out of the result.
        Set<PERIPHERAL_USER_REMINDER_CONTEXT> rNoOclock = new TreeSet<>();
        int count =0;
        for (PERIPHERAL_USER_REMINDER_CONTEXT s:r){
            if (!s.isOclockAlarm){
                count++;
                rNoOclock.add(s);
            }
        }
        ClingLog.logDebugInfo(TAG, "NoOclockcount: "+count);

        return rNoOclock;
    }

    public PERIPHERAL_USER_REMINDER_CONTEXT parseReminder(String reminderStr) {
        PERIPHERAL_USER_REMINDER_CONTEXT r = new PERIPHERAL_USER_REMINDER_CONTEXT();// Format: key:value pairs for hour, minute, name, repeat daily, o'clock alarm
        String[] keyVal = reminderStr.split(",");
        // Needs at least five fields, and any extra fields fall to default and are ignored.
        // Example: "h:7,m:30,n:Run,r:true,o:false" gives 7:30, name Run, repeating daily, not an
        // o'clock alarm.
        if (keyVal.length < 5)
            return null;

        for (int i=0; i<keyVal.length;i++)
        {
            String[]t = keyVal[i].split(":");
            if (t.length<2)
                return null;

            switch (i){
                case 0:
                    r.hour = Integer.valueOf(t[1]);
                    break;
                case 1:
                    r.minute= Integer.valueOf(t[1]);
                    break;
                case 2:
                    // Only the text between the first and second colon is kept, so a name
                    // containing ':' is cut at that colon.
                    r.name= t[1];
                    break;
                case 3:
                    // Boolean.valueOf is true only for "true" in any letter case; any other text
                    // gives false.
                    r.bRepeatDaily= Boolean.valueOf(t[1]);
                    break;
                case 4:
                    r.isOclockAlarm= Boolean.valueOf(t[1]);
                    break;
                default:
                    break;
            }

        }

        return r;
    }

    public void storeLastUploadTime(long timeStamp) {
        // Stores the seconds value only when it is below the current time and above the fixed
        // lower bound; any other value leaves the stored time unchanged.
        if (timeStamp<DateUtils.getCurrentMillis()/1000 && timeStamp > 1388505600) {// after 2014/1/1
            putLong(lastUploadTimeKey(), timeStamp);
        }
    }

    public long getLastUploadTime() {
        long value = 0;
        String key = lastUploadTimeKey();
        try {
            // Same float fallback as getLastUploadSportTime.
            value = prefs.getLong(key, 0);
        } catch (ClassCastException e) {
            value = (long) prefs.getFloat(key, 0);
        }
        return value;
    }

    public void updateLastUploadTime(long timeStamp) {
        long old = getLastUploadTime();
        // Only moves the stored time earlier, so a timestamp at or after the stored one is
        // ignored. With nothing stored, old is 0 and no value passes.
        if (timeStamp > 1388505600 && timeStamp < old) {// after 2014/1/1
            storeLastUploadTime(timeStamp);
        }
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void setClingId(String clingid){
        putString("clingid", clingid);
    }

    public String getAccessTokenTail() {
        // Reads the in-memory deviceToken from ClingDataManager, not the token saved by
        // setAccessToken. It returns the last four characters when the token has at least five,
        // e.g. "abcdef" gives "cdef"; a shorter or null token gives null.
        String t = ClingDataManager.getInstance().deviceToken;
        if (t != null && t.length() >= 5) {
            return t.substring(t.length() - 4);
        }

        return null;
    }

    public void addReminder(PERIPHERAL_USER_REMINDER_CONTEXT reminder){
        // Works on the full set, o'clock alarms included, so saving it back keeps them.
        Set<PERIPHERAL_USER_REMINDER_CONTEXT> r = getReminders(true);

        if (r==null)
            r = new HashSet<>();

        Iterator i = r.iterator();
        boolean updated = false;
        for (;i.hasNext(); ){
            PERIPHERAL_USER_REMINDER_CONTEXT re = (PERIPHERAL_USER_REMINDER_CONTEXT) i.next();
            if (re==null)
                continue;
            // Matches by hour and minute only. On a match just the name is overwritten, and the
            // repeat and o'clock flags keep their stored values.
            if (re.hour==reminder.hour && re.minute==reminder.minute){
                updated=true;
                re.name=reminder.name;
                break;
            }
        }

        if (!updated)
            r.add(reminder);

        ClingLog.logDebugInfo(TAG, "addReminder() total reminders: "+r.size());
        // Clear then save rewrites the member's whole reminder set.
        clearReminders();
        saveReminders(r);
    }

    public void clearReminders(){
        String ktemp = memberKey("cling_reminder_key"); //make reminder key belong to member
        prefs.edit().remove(ktemp).commit();
    }

    public void deleteReminder(PERIPHERAL_USER_REMINDER_CONTEXT reminder){
        Set<PERIPHERAL_USER_REMINDER_CONTEXT> r = getReminders(true);
        Set<PERIPHERAL_USER_REMINDER_CONTEXT> newr = new HashSet<>();
        // With no stored reminders nothing is changed.
        if (r==null)
            return;


        Iterator i=r.iterator();
        for (;i.hasNext(); ){
            PERIPHERAL_USER_REMINDER_CONTEXT re = (PERIPHERAL_USER_REMINDER_CONTEXT)i.next();
            // A reminder is dropped only when its hour, minute and name all match and it is not an
            // o'clock alarm, so o'clock alarms always survive this call.
            if (re.hour != reminder.hour ||
                    re.minute != reminder.minute ||
                    !re.name.equals(reminder.name) ||
                    re.isOclockAlarm){
                newr.add(re);
            }
            else {
                ClingLog.logDebugInfo(TAG, "delete is on ");
            }
        }

        clearReminders();
        saveReminders(newr);
    }

    public boolean hasAccessToken() {
        // True only when ClingDataManager.deviceToken has at least five characters.
        return getAccessTokenTail() != null;
    }

    public String findBleAddress(String deviceKey){
        Set<String> keyVals = prefs.getStringSet("cling_ble_device_address_key", null);
        if (keyVals == null)
            return null;

        Iterator iterator = keyVals.iterator();
        while (iterator.hasNext()){
            // Entries come in HashSet order, so when several match, which address is returned is
            // not fixed.
            String entry = (String) iterator.next();
            if (entry!=null) {
                String t[] = entry.split(",");
                // Matching uses contains, so a key that is a substring of a stored key also
                // matches.
                if (t.length >= 2 && t[0].contains(deviceKey) && t[1]!=null && t[1].length()>0) {
                    return t[1];
                }
            }
        }
        return null;
    }

    public void setLogoutFlag(){
        // Only ever sets the flag to true here.
        prefs.edit().putBoolean("cling_logout_flag_key", true).commit();
    }

    public void setDayTotalTime(long timeStamp) {
        putLong(memberKey("lastUploadDayTotalTime"), timeStamp);
    }

    public long getDayTotalTime() {
        long value = 0;
        String key = memberKey("lastUploadDayTotalTime");
        try {
            value = prefs.getLong(key, 0);
        } catch (ClassCastException e) {
            value = (long) prefs.getFloat(key, 0);
        }
        return value;
    }

    public void updateDayTotalTime(long timeStamp) {
        // The stored value is in milliseconds while timeStamp is in seconds. E.g. a stored
        // 1,500,000,000,000 gives old 1,500,000,000; a timeStamp of 1,400,000,000 is below that
        // and above the lower bound, so 1,400,000,000,000 is stored.
        long old = getDayTotalTime()/1000;
        if (timeStamp > 1388505600 && timeStamp < old) {// after 2014/1/1
            setDayTotalTime(timeStamp*1000);
        }
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void setLoggedIn(boolean value) {
        // The in-memory flag is updated first. false removes the key, so an absent key reads as
        // logged out.
        ClingDataManager.getInstance().loggedIn = value;

        if (!value){
            prefs.edit().remove("cling_login_flag").commit();
        }
        else
            this.putBoolean("cling_login_flag", value);
    }

    public void setLastDiskFormat(){
        // Stored in seconds, the unit isDiskFormatted compares against.
        putLong( "cling_last_disk_format_key", DateUtils.getCurrentSeconds());
    }

    public boolean isDiskFormatted(){
        long lasttime = getLong( "cling_last_disk_format_key");

        // True only when the last format time, in seconds, falls on the current day as judged by
        // DateUtils.isSameDay; with nothing stored, getLong gives 0.
        return DateUtils.isSameDay(lasttime, DateUtils.getCurrentSeconds());
    }

    public void setLastAddress(String address){
        // A null address is ignored rather than clearing the stored one.
        if (address!=null) {
            putString("cling_last_address_key", address);
        }
    }

    public String getLastAddress()
    {
        // Null when nothing is stored.
        return  getString("cling_last_address_key");
    }

    public float getLastLatitude()
    {
        // Gives 1000 when no value is stored, which lies outside any real latitude or longitude,
        // so callers can tell it from a stored position.
        return  (prefs.getFloat("lastUserLatitude",1000));
    }

    public float getLastLongitude()
    {
        return  (prefs.getFloat("lastUserLongitude",1000));
    }

}
