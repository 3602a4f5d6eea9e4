package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.base.AndroidUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The Cling account's profile as the cloud keeps it. Keys of the maps are the cloud's.
 */
public class UserProfile {
    public int mMemberId;
    public String mMemberName;
    public String mMemberEmail;
    public String mMemberNickName;
    public String mMemberSign;
    public String mMemberPhone;
    public String mstrBindPhone;
    public float mMemberHight;
    public float mMemberWeight;
    public String mAvatar;
    public int mGender;
    public float mStepLength;
    public String mDatelocal;
    public String mLocation;
    public String mProvince;
    public String mCity;
    public String mIndustry;
    public String mCareer;
    public String mBirthday;

    public void setProfile(UserProfileModel stUPM) {
        mMemberId = stUPM.mMemberId;
        mMemberName = stUPM.mMemberName;
        mMemberEmail = stUPM.mMemberEmail;
        mMemberNickName = stUPM.mMemberNickName;
        mMemberSign = stUPM.mMemberSign;
        mMemberPhone = stUPM.mMemberPhone;
        mstrBindPhone = stUPM.mstrBindPhone;
        mMemberHight = stUPM.mMemberHight;
        mMemberWeight = stUPM.mMemberWeight;
        mAvatar = stUPM.mAvatar;
        mGender = stUPM.mGender;
        mStepLength = stUPM.mStepLength;
        mDatelocal = stUPM.mDatelocal;
        mLocation = stUPM.mLocation;
        mProvince = stUPM.mProvince;
        mCity = stUPM.mCity;
        mIndustry = stUPM.mIndustry;
        mCareer = stUPM.mCareer;
        mBirthday = stUPM.mBirthday;
    }

    public void setProfileWithMap(Map<String, Object> jsonMap) {
        mMemberId = AndroidUtils.getInt(jsonMap, "userid");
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
        mDatelocal = AndroidUtils.getString(jsonMap, "datelocal");
        mLocation = AndroidUtils.getString(jsonMap, "location");
        mProvince = AndroidUtils.getString(jsonMap, "province");
        mCity = AndroidUtils.getString(jsonMap, "city");
        mIndustry = AndroidUtils.getString(jsonMap, "industry");
        mCareer = AndroidUtils.getString(jsonMap, "career");
        mBirthday = AndroidUtils.getString(jsonMap, "birthdate");
    }

    /**
     * The profile under the keys setProfileWithMap reads; fields that are not set are left out.
     */
    public Map<String, Object> toUploadMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("userid", String.valueOf(mMemberId));
        putIfSet(map, "nickname", mMemberNickName);
        putIfSet(map, "signature", mMemberSign);
        putIfSet(map, "phone", mMemberPhone);
        putIfSet(map, "avatar", mAvatar);
        putIfSet(map, "datelocal", mDatelocal);
        putIfSet(map, "location", mLocation);
        putIfSet(map, "province", mProvince);
        putIfSet(map, "city", mCity);
        putIfSet(map, "industry", mIndustry);
        putIfSet(map, "career", mCareer);
        putIfSet(map, "birthdate", mBirthday);
        map.put("height", mMemberHight);
        map.put("weight", mMemberWeight);
        map.put("gender", mGender);
        map.put("stridelength", mStepLength);
        return map;
    }

    private static void putIfSet(Map<String, Object> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
