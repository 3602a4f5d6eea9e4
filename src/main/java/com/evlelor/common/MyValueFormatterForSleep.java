package com.evlelor.common;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

/**
 * Chart values with two decimals, as the week sleep bars are built ("hours.fraction", e.g. 7.5
 * shows "7.50" as the bar was made from). HomeActivity also sets it on the skin-temperature
 * line. Same pattern as CustomMarkerView's mFormatforsleep.
 */
public class MyValueFormatterForSleep implements ValueFormatter {

	private DecimalFormat mFormat = new DecimalFormat("###,###,###,##0.00");

	@Override
	public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
		return mFormat.format(value);
	}
}
