package com.evlelor.model;

/**  @file CharacteristicsModel.java
 *   @brief A band GATT characteristic as the database defines it.
 */
public class CharacteristicsModel {

	/**
	 * 1 when the app subscribes to the characteristic's notifications, else 0.
	 */
	private int observable;

	public int isObservable() {
		return observable;
	}
	public void setObservable(int observable) {
		this.observable = observable;
	}
}
