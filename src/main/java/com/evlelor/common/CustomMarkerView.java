package com.evlelor.common;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evlelor.main.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.DecimalFormat;

/**
 * Custom implementation of the MarkerView.
 */
public class CustomMarkerView extends MarkerView {





    private TextView tvContent;
    private TextView tvContentTime;
    private String type;
    private String deviceType;
    private Context mcontext;

    /**
     * type selects the format and is matched case-insensitively. "sleep" shows the entry data, and
     * "heartrate" shows a whole number plus the data in the time view. "skintemp" shows one
     * decimal plus the data, and anything else shows a whole number.
     */
    public CustomMarkerView(Context context, int layoutResource,String type,String deviceType) {
        super(context, layoutResource);

        // the time textview is only shown for skin temperature and heart rate
        tvContent = findViewById(R.id.tvContent);
        tvContentTime=findViewById(R.id.tvContentTime);
        this.type=type;
        this.deviceType=deviceType;
        mcontext=context;
        // type must be non-null, because equalsIgnoreCase is called on it here and in
        // refreshContent.
        if(type.equalsIgnoreCase("skintemp")||type.equalsIgnoreCase("heartrate")){

            tvContentTime.setVisibility(View.VISIBLE);
        }else{

            tvContentTime.setVisibility(View.GONE);

        }
    }
    /**
     * For example, 1234.567 formats as "1,234.57", "1,234.6" and "1,235" with these three
     * patterns, under DecimalFormat's default HALF_EVEN rounding.
     */
    private DecimalFormat mFormatforsleep = new DecimalFormat("###,###,###,##0.00");
    private DecimalFormat mFormatforSkinTemp = new DecimalFormat("###,###,###,##0.0");

    private DecimalFormat mFormat = new DecimalFormat("###,###,###,##0");

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Sleep markers show e.getData() as text and ignore the value, so sleep entries need their
        // label set as data.
        if(type.equalsIgnoreCase("sleep")){

            tvContent.setText(""+  e.getData());
        }else if(type.equalsIgnoreCase("skintemp")||type.equalsIgnoreCase("heartrate")){

            if(type.equalsIgnoreCase("heartrate")){
                tvContent.setText(""+mFormat.format(e.getVal()));
                tvContentTime.setText(""+e.getData());

            }else{
                tvContent.setText(""+mFormatforSkinTemp.format(e.getVal()));
                tvContentTime.setText(""+e.getData());

            }

        }else{
            tvContent.setText("" + mFormat.format(e.getVal()));

        }


    }

    @Override
    public int getXOffset(float xpos) {
        // this will center the marker-view horizontally
        return -(getWidth() / 2);
    }

    @Override
    public int getYOffset(float ypos) {
        // this will cause the marker-view to be above the selected value
        return -getHeight();
    }
}
