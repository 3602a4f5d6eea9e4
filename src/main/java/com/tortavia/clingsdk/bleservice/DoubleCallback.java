/*
 * Functional interface whose accept method takes a single double value.
 */
package com.tortavia.clingsdk.bleservice;

public interface DoubleCallback {
	void accept (double param);
}
