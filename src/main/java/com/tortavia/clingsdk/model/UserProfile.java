/*
 * Holds the account's profile as public fields; subclasses fill them through the two abstract
 * setters, from a UserProfileModel or from a cloud map, and toUploadMap turns them back into the
 * cloud's keys.
 */
package com.tortavia.clingsdk.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The Cling account's profile as the cloud keeps it. Keys of the maps are the cloud's;
 * UserProfileModel fills it.
 */
public abstract class UserProfile {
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

    public abstract void setProfile(UserProfileModel stUPM);

    public abstract void setProfileWithMap(Map<String, Object> jsonMap);

    /**
     * The profile under the cloud's keys; fields that are not set are left out.
     */
    public Map<String, Object> toUploadMap() {
        // mMemberName, mMemberEmail and mstrBindPhone are not part of the upload.
        Map<String, Object> map = new HashMap<>();
        // The member id always goes as a string, so an unset id is sent as "0".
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
        // Numeric fields are always sent, boxed as Float or Integer, so an unset height goes as
        // 0.0 rather than being left out.
        map.put("height", mMemberHight);
        map.put("weight", mMemberWeight);
        map.put("gender", mGender);
        map.put("stridelength", mStepLength);
        return map;
    }

    /**
     * Skips only null; any non-null text is sent as it is.
     */
    private static void putIfSet(Map<String, Object> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
