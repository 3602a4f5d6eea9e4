/*
 * Contact entry holding an id, an enabled flag, a phone number, a comment, and avatar, relation
 * and name text. It moves between three forms: a key-value map read and written with the keys id,
 * number, comment, avatar, related, name and on_off; a single delimited string for local storage
 * that keeps only id, phone, comment and enabled; and the fields themselves. setContentWithString
 * parses the layout that toPrefString writes.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.base.AndroidUtils;

import java.util.HashMap;
import java.util.Map;

public class ContactInfoModel {

	private final String TAG = ContactInfoModel.class.getSimpleName();

	// key
	public int mnId = 0;
	public boolean mbEnabled;

	public String mstrAvatar;
	public String mstrRelation;
	public String mstrMyName;
	public String mstrComment;
	public String mstrPhone;

	public ContactInfoModel()
    {

    }
    public ContactInfoModel(String aLoacalString) {
        setContentWithString(aLoacalString);
    }
	public ContactInfoModel(Map<String, Object>  aMap) {
		setContentWithMap(aMap);
	}

    /**
     * Accepts only ids 1 through 4, so the default 0 and any value from 5 up are rejected.
     */
    public boolean isValidId() {
        return mnId > 0 && mnId <= 4;
    }

	public void setContentWithMap(Map<String, Object> aMap)
      {
          int nOnOff;

          mnId = 		AndroidUtils.getInt(aMap,   "id");
          mstrAvatar = 	AndroidUtils.getString(aMap, "avatar");
          mstrPhone = 	AndroidUtils.getString(aMap, "number");
          mstrRelation = 	AndroidUtils.getString(aMap, "related");
          mstrMyName = 	AndroidUtils.getString(aMap, "name");
          mstrComment = 	AndroidUtils.getString(aMap, "comment");

          // on_off arrives as an int, and any nonzero value counts as enabled. toUploadMap writes
          // it back as exactly 1 or 0.
          nOnOff = AndroidUtils.getInt(aMap, "on_off");
          mbEnabled = (nOnOff != 0);
      }

	public void setContentWithString(String aLocalString)
	{
		final String SPLIT_TOKEN = "_CLING_0924_";
		int nItemNumber;

		if (aLocalString == null ||aLocalString.length() <= 0) {
			return;
		}

		String[] strItems = aLocalString.split(SPLIT_TOKEN);
		nItemNumber = strItems.length;
		// Only a string that splits into exactly four parts is applied. Any other count, for
		// instance when the phone or comment contains the separator, leaves every field unchanged.
		// Integer.valueOf throws NumberFormatException if the first part is not a number, and
		// Boolean.valueOf yields true only for the text true in any letter case.
		if (nItemNumber == 4) {
			mnId = 		Integer.valueOf(strItems[0]);
			mstrPhone = 	strItems[1];
			mstrComment = 	strItems[2];
			mbEnabled  = 	Boolean.valueOf(strItems[3]);
		}
	}

    public String toPrefString() {
        final String SPLIT_TOKEN = "_CLING_0924_";
        String strLocalOne = "";


        // Example with id 2, phone 12345, comment Home and enabled true: the output is 2,
        // separator, 12345, separator, Home, separator, true. A null phone or comment is written
        // as the text null and reads back as that text.
        strLocalOne += String.format("%d", mnId) + SPLIT_TOKEN;
        strLocalOne += mstrPhone + SPLIT_TOKEN;
        strLocalOne += mstrComment + SPLIT_TOKEN;
        strLocalOne += mbEnabled;
        return strLocalOne;
    }

    public Map<String, Object> toUploadMap() {
        Map<String, Object> aHttpMap;

        // With no phone number, null is returned instead of a map, so callers must check the
        // result before sending it.
        if (mstrPhone == null || mstrPhone.length() <= 0) {
            return null;
        }
        aHttpMap = new HashMap<String, Object>();

        aHttpMap.put("id", mnId);

        // Null text fields are left out of the map rather than stored as null values, while id and
        // on_off are always present.
        if (mstrPhone != null) {
            aHttpMap.put("number",  mstrPhone);
        }
        if (mstrComment != null) {
            aHttpMap.put("comment",  mstrComment);
        }
        if (mstrAvatar != null) {
            aHttpMap.put("avatar",  mstrAvatar);
        }
        if (mstrRelation != null) {
            aHttpMap.put("related",  mstrRelation);
        }
        if (mstrMyName != null) {
            aHttpMap.put("name",  mstrMyName);
        }

        aHttpMap.put("on_off",  mbEnabled ? 1 : 0);

        return aHttpMap;
    }
}
