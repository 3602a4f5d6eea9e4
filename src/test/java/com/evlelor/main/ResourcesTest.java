package com.evlelor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** aapt packs res/ with the ids of the given R.java. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {
    @Test
    public void layoutInflatesByTheGivenIds() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.new_splashscreen, null);
        assertTrue(root.findViewById(R.id.splash_linmain) instanceof RelativeLayout);
        assertEquals("Evlelor", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
