/*
 * Holds one user's profile as parsed from a server response map, extending UserProfile with
 * totals, social and location fields and nested groups for privacy, device push, device
 * configuration, app configuration and health scores. setProfileWithMap is the main entry point:
 * it reads top-level keys into the inherited and local fields, then hands the "privacy",
 * "devicepush", "device_cfg", "appcfg" and "health" sub-maps to the matching nested objects. It
 * updates those objects in place, so for most groups the earlier values survive when a sub-map is
 * absent. HealthInfo and TagExtInfo parse their own maps through the AndroidUtils getters; the
 * other nested types are plain field groups filled by the parent.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.base.AndroidUtils;
import com.tortavia.clingsdk.base.DateUtils;

import java.util.Map;

public class UserProfileModel extends UserProfile implements Cloneable {
    /**
     * HealthInfo is an inner (non-static) class, so each instance is tied to an enclosing
     * UserProfileModel and is created from that profile's instance methods.
     */
    public class HealthInfo {
        public int total;
        public int level;
        public int entry;
        public int basic;
        public int active;
        public int prof;
        public int entrydays;
        public int basicdays;
        public int activedays;
        public int profdays;

        public HealthInfo() {
        }

        public HealthInfo(Map<String, Object> stInfo) {
            this.setContentWithMap(stInfo);
        }

        /**
         * A null map leaves every field unchanged, which setProfileWithMap relies on when a
         * response has no "health" entry; otherwise all ten fields are overwritten from the score
         * and day keys.
         */
        public void setContentWithMap(Map<String, Object> stInfo) {
            if (stInfo != null) {
                this.level = AndroidUtils.getInt(stInfo, "clevel");
                this.entry = AndroidUtils.getInt(stInfo, "begScore");
                this.basic = AndroidUtils.getInt(stInfo, "norScore");
                this.active = AndroidUtils.getInt(stInfo, "actScore");
                this.prof = AndroidUtils.getInt(stInfo, "hdScore");
                this.total = AndroidUtils.getInt(stInfo, "totalScore");
                this.entrydays = AndroidUtils.getInt(stInfo, "begDay");
                this.basicdays = AndroidUtils.getInt(stInfo, "norDay");
                this.activedays = AndroidUtils.getInt(stInfo, "actDay");
                this.profdays = AndroidUtils.getInt(stInfo, "hdDay");
            }
        }
    }

    public class TagAppConfiguration {
        public int bDynamicBg;
        public int bWifiOnlyForBg;
        public int bStreamingEnOnFG;
    }

    /**
     * Unlike its siblings this class is static, so it can be built without a profile;
     * setProfileWithMap never fills it.
     */
    public static class TagExtInfo {
        public int nUserId;
        public long lSignupTime;
        public long lLastUpdateTime;
        public int nTotalSteps;
        public int nTotoalDistance;
        public int nTotalwsteps;
        public int nTotalrsteps;
        public int nUsedays;


        public TagExtInfo(Map<String, Object> jsonMap) {
            this.setContentWithMap(jsonMap);
        }

        public TagExtInfo() {
        }

        /**
         * Fields come from the nested "data" map, not the top level; for example {"data":
         * {"usedays": 12}} sets nUsedays to 12. jsonMap must not be null, because it is
         * dereferenced before any check.
         */
        public void setContentWithMap(Map<String, Object> jsonMap) {
            Map<String, Object> data = (Map<String, Object>)jsonMap.get("data");
            this.nUsedays = AndroidUtils.getInt(data, "usedays");
            this.nTotalSteps = AndroidUtils.getInt(data, "totalsteps");
            this.nTotoalDistance = AndroidUtils.getInt(data, "totoaldistance");
            this.nUserId = AndroidUtils.getInt(data, "userid");
            this.lSignupTime = AndroidUtils.getLong(data, "signuptime");
            this.lLastUpdateTime = AndroidUtils.getLong(data, "lastupdatetime");
            this.nTotalwsteps = AndroidUtils.getInt(data, "totalwsteps");
            this.nTotalrsteps = AndroidUtils.getInt(data, "totalrsteps");
        }

    }

    public class TagPrivacy {
        public int mOpentodaysteps;
        public int mOpentodayhearttemp;
        public int mOpentodaysportsleep;
        public int mAutoposthealthtotal;
    }

    /**
     * Codes 0 to 4 for relationship kinds; mnRelationship is read from the "relationship" key and
     * can be compared against these.
     */
    public static final int USER_RELATIONSHIP_TYPE_MYSELF = 0;
    public static final int USER_RELATIONSHIP_TYPE_FRIEND = 1;
    public static final int USER_RELATIONSHIP_TYPE_NEED_MY_VERIFICATION = 2;
    public static final int USER_RELATIONSHIP_TYPE_WAITING_VERIFICATION = 3;
    public static final int USER_RELATIONSHIP_TYPE_NOT_FRIEND = 4;

    public int mFriendRequestId;
    public int mnTotalSteps;
    public int mnTotalDistance;
    public int mnUseDays;
    public int mnAge;
    public long mlSignupTime;
    public String mstrVerify;

    public  int mnRelationship;
    public int mnSteps;
    public int mnDistance;
    public  float mfLatitude;
    public  float mfLongitude;
    public int mnLevel;
    public int mnPoints;

    /**
     * These nested objects are created eagerly, so setProfileWithMap normally updates them in
     * place; its null checks take the constructor path only if a caller has set one of these
     * fields to null.
     */
    public TagPrivacy mTagPrivacy = new TagPrivacy();
    public DeviceNotification mTagDevicePush = new DeviceNotification();
    public DeviceConfiguration mTagDeviceCFG = new DeviceConfiguration();
    public HealthInfo mHealthInfo = new HealthInfo();

    /**
     * Starts as null and is not filled by setProfileWithMap, so callers must build and assign it
     * themselves.
     */
    public TagExtInfo mTagExtInfo = null;
    public TagAppConfiguration mTagAppConfiguration = new TagAppConfiguration();

    //constructor
    public UserProfileModel() {
    }

    public UserProfileModel(Map<String, Object> jsonMap) {
        this.setProfileWithMap(jsonMap);
    }

    public UserProfileModel(UserProfileModel stUPM) {
        this.setProfile(stUPM);
    }

    /**
     * Copies each argument into the inherited field of the same meaning. Unlike setProfileWithMap,
     * it neither replaces a small step length with 75 nor computes mnAge, and it leaves the nested
     * groups at their defaults.
     */
    public UserProfileModel(
            int userID,
            String userName,
            String eMail,
            String nickName,
            String sign,
            String phone,
            float height,
            float weight,
            String avatar,
            int gender,
            float stridelength,
            String datelocal,
            String location,
            String province,
            String city,
            String industry,
            String career,
            String birthyday
    ) {
        mMemberId = userID;
        mMemberName = userName;
        mMemberEmail = eMail;
        mMemberNickName = nickName;
        mMemberSign = sign;
        mMemberPhone = phone;
        mMemberHight = height;
        mMemberWeight = weight;
        mAvatar = avatar;
        mGender = gender;
        mStepLength = stridelength;
        mDatelocal = datelocal;
        mLocation = location;
        mProvince = province;
        mCity = city;
        mIndustry = industry;
        mCareer = career;
        mBirthday = birthyday;

    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the privacy, device, health and app
     * configuration objects with the original, and a change made through one profile shows in the
     * other.
     */
    @Override
    public UserProfileModel clone() throws CloneNotSupportedException {
        return (UserProfileModel)super.clone();
    }

    @Override
    public void setProfile(UserProfileModel stUPM) {
    }

    /**
     * Overwrites the fields from jsonMap on every call. mMemberName is not read from the map; it
     * is cleared.
     */
    @Override
    public void setProfileWithMap(Map<String, Object> jsonMap) {
        // "id" and "userid" are different keys: the first goes to mFriendRequestId, the second to
        // the member id.
        this.mFriendRequestId = AndroidUtils.getInt(jsonMap, "id");
        this.mMemberId = AndroidUtils.getInt(jsonMap, "userid");
        mMemberName = "";
        mMemberEmail = AndroidUtils.getString(jsonMap, "email");
        mMemberNickName = AndroidUtils.getString(jsonMap, "nickname");
        mMemberSign = AndroidUtils.getString(jsonMap, "signature");
        mMemberPhone = AndroidUtils.getString(jsonMap, "phone");
        mstrBindPhone = AndroidUtils.getString(jsonMap, "bindphone");
        mMemberHight = AndroidUtils.getFloat(jsonMap, "height");
        mMemberWeight = AndroidUtils.getFloat(jsonMap, "weight");
        mAvatar = AndroidUtils.getString(jsonMap, "avatar");
        mGender = AndroidUtils.getInt(jsonMap, "gender");
        mStepLength = AndroidUtils.getFloat(jsonMap, "stridelength");
        // A stride below 10 is treated as unusable and replaced by 75: a stored 0 or 9.5 becomes
        // 75, while 10 or 68 is kept.
        if (mStepLength < 10)
            mStepLength = 75;
        mDatelocal = AndroidUtils.getString(jsonMap, "datelocal");
        mLocation = AndroidUtils.getString(jsonMap, "location");
        mProvince = AndroidUtils.getString(jsonMap, "province");
        mCity = AndroidUtils.getString(jsonMap, "city");
        mIndustry = AndroidUtils.getString(jsonMap, "industry");
        mCareer = AndroidUtils.getString(jsonMap, "career");
        mBirthday = AndroidUtils.getString(jsonMap, "birthdate");
        // Age is derived only when a birthdate string is present; otherwise mnAge keeps whatever
        // it held before this call.
        if (mBirthday != null) {
            mnAge = DateUtils.getYearsSince(mBirthday);
        }
        mnLevel = AndroidUtils.getInt(jsonMap, "level");
        mnPoints = AndroidUtils.getInt(jsonMap, "points");
        mnSteps = AndroidUtils.getInt(jsonMap, "steps");
        mnRelationship = AndroidUtils.getInt(jsonMap, "relationship");
        mnDistance = AndroidUtils.getInt(jsonMap, "distance");
        mfLatitude = AndroidUtils.getFloat(jsonMap, "lat");
        mfLongitude = AndroidUtils.getFloat(jsonMap, "lng");
        mstrVerify = AndroidUtils.getString(jsonMap, "verify");

        //privacy
        Map<String, Object> privacy = (Map<String, Object>) jsonMap.get("privacy");
        // Privacy flags are updated only when the sub-map exists, so a response without "privacy"
        // leaves the previous flags in place.
        if (privacy != null) {
            mTagPrivacy.mOpentodaysteps = AndroidUtils.getInt(privacy, "opentodaysteps");
            mTagPrivacy.mOpentodayhearttemp = AndroidUtils.getInt(privacy, "opentodayhearttemp");
            mTagPrivacy.mOpentodaysportsleep = AndroidUtils.getInt(privacy, "opentodaysportsleep");

            mTagPrivacy.mAutoposthealthtotal = AndroidUtils.getInt(privacy, "autoposthealthtotal");
        }

        //device push
        Map<String, Object> devicePush = (Map<String, Object>) jsonMap.get("devicepush");
        // Unlike device_cfg below, the devicepush sub-map is passed on without a null check.
        if (mTagDevicePush == null) {
            mTagDevicePush = new DeviceNotification(devicePush);
        } else {
            mTagDevicePush.setContentWithMap(devicePush);
        }

        //device cfg
        Map<String, Object> deviceCfg = (Map<String, Object>) jsonMap.get("device_cfg");
        // The device configuration is touched only when "device_cfg" is present.
        if (deviceCfg != null) {
            if(this.mTagDeviceCFG == null) {
                mTagDeviceCFG = new DeviceConfiguration(deviceCfg);
            } else {
                this.mTagDeviceCFG.setContentWithMap(deviceCfg);
            }
        }

        // appcfg
        Map<String, Object> appCfg = (Map<String, Object>) jsonMap.get("appcfg");
        // As with privacy, these three flags keep their old values when "appcfg" is absent.
        if(appCfg != null) {
            mTagAppConfiguration.bDynamicBg = AndroidUtils.getInt(appCfg, "dynamicbg");
            mTagAppConfiguration.bWifiOnlyForBg =AndroidUtils.getInt(appCfg, "wifibg");
            mTagAppConfiguration.bStreamingEnOnFG = AndroidUtils.getInt(appCfg, "streamingen");
        }

        // health info
        Map<String, Object> stHealthInfo = (Map<String, Object>) jsonMap.get("health");
        // HealthInfo.setContentWithMap ignores a null map, so a missing "health" entry keeps the
        // previous scores.
        if(this.mHealthInfo == null) {
            this.mHealthInfo = new HealthInfo(stHealthInfo);
        } else {
            this.mHealthInfo.setContentWithMap(stHealthInfo);
        }

        // These top-level totals are separate from TagExtInfo, which reads similarly named keys
        // from a nested "data" map.
        mnTotalSteps = AndroidUtils.getInt(jsonMap, "totalsteps");
        mnTotalDistance = AndroidUtils.getInt(jsonMap, "totaldistance");
        mnUseDays = AndroidUtils.getInt(jsonMap, "usedays");
        mlSignupTime = AndroidUtils.getLong(jsonMap,"signuptime");
    }

}
