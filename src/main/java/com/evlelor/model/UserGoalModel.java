/*
 * Holds a user's goals, defaulting to 6000 steps, 5 glasses and 7 sleep hours, and passes them
 * between Android components as a Parcelable. writeToParcel and readFromParcel must handle fields
 * in the same order: steps, glasses, hours, then email.
 */
package com.evlelor.model;

import android.os.Parcel;
import android.os.Parcelable;

/**  @file UserGoalModel.java
 *   @brief 사용자 Goal 값을 보관하는 Parcelable Model Class
 */
public class UserGoalModel implements Parcelable{
	
	private int steps=6000;
	private int DrinkGlasses=5;
	private int SleepHours=7;
	private String UserEmail;
	private double calories=0;
	
	public double getCalories() {
		return calories;
	}
	public void setCalories(double calories) {
		this.calories = calories;
	}
	public int getSteps() {
		return steps;
	}
	public void setSteps(int steps) {
		this.steps = steps;
	}
	public int getDrinkGlasses() {
		return DrinkGlasses;
	}
	public void setDrinkGlasses(int drinkGlasses) {
		DrinkGlasses = drinkGlasses;
	}
	public int getSleepHours() {
		return SleepHours;
	}
	public void setSleepHours(int sleepHours) {
		SleepHours = sleepHours;
	}
	public String getUserEmail() {
		return UserEmail;
	}
	public void setUserEmail(String userEmail) {
		UserEmail = userEmail;
	}
	
	/*
     * Method to recreate a Goal object from a parcel. 
     */  
    public UserGoalModel(Parcel in) {  
        // Field initializers run first and readFromParcel then overwrites the fields it reads, so
        // the 6000, 5 and 7 defaults are replaced by parcel values.
        readFromParcel(in);  
    }  
	
	@Override
	public int describeContents() {
		// 0 means the parcel contents hold no file descriptors.
		return 0;
	}
	 /**
	  * The Parcelable contract looks up this static field to rebuild instances; it delegates to
	  * the Parcel constructor.
	  */
	 public static final Parcelable.Creator CREATOR =   
		        new Parcelable.Creator() {  
		            @Override
		            public UserGoalModel createFromParcel(Parcel in) {  
		                return new UserGoalModel(in);  
		            }  
		  
		            @Override
		            public UserGoalModel[] newArray(int size) {  
		                return new UserGoalModel[size];  
		            }  
		        };  
   
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(steps);
		dest.writeInt(DrinkGlasses);
		dest.writeInt(SleepHours);
		// writeString accepts null, so an unset email comes back as null.
		dest.writeString(UserEmail);
	}
	
	private void readFromParcel(Parcel in) {  
        steps = in.readInt();  
        DrinkGlasses = in.readInt();  
        SleepHours = in.readInt();  
        UserEmail = in.readString();
	}  
    /**
     * Keeps the field defaults, for building goals without a parcel.
     */
    public UserGoalModel() {  
    }
}
