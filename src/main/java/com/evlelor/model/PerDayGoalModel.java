package com.evlelor.model;

/**  @file PerDayGoalModel.java
 *   @brief One day's activity totals (date is "yyyy-MM-dd").
 */
public class PerDayGoalModel {

	private String date;
	private int totalSteps;
	private int exerciseTime;
	private int goalStep;
	private int totalCalories;
	/**
	 * Kilometres (or miles) for the Ultimo band; metres for the Pulse band.
	 */
	private double distance;
	/**
	 * The band's stride and unit figures behind distance; they are not stored.
	 */
	private int stride;
	private int distanceUnit;
	private int bmr;

	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public int getTotalSteps() {
		return totalSteps;
	}
	public void setTotalSteps(int totalSteps) {
		this.totalSteps = totalSteps;
	}
	public int getExerciseTime() {
		return exerciseTime;
	}
	public void setExerciseTime(int exerciseTime) {
		this.exerciseTime = exerciseTime;
	}
	public int getGoalStep() {
		return goalStep;
	}
	public void setGoalStep(int goalStep) {
		this.goalStep = goalStep;
	}
	public int getTotalCalories() {
		return totalCalories;
	}
	public void setTotalCalories(int totalCalories) {
		this.totalCalories = totalCalories;
	}
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}
	public void setStride(int stride) {
		this.stride = stride;
	}
	public void setDistanceUnit(int distanceUnit) {
		this.distanceUnit = distanceUnit;
	}
	public void setBmr(int bmr) {
		this.bmr = bmr;
	}
}
