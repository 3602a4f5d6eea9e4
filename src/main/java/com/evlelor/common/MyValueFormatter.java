package com.evlelor.common;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

/**
 * Chart values as whole numbers with grouping (steps, glasses, calories, heart rate), the same
 * pattern CustomMarkerView uses: 1234.6 shows "1,235".
 */
public class MyValueFormatter implements ValueFormatter {

	private DecimalFormat mFormat = new DecimalFormat("###,###,###,##0");

	@Override
	public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
		return mFormat.format(value);
	}
}
