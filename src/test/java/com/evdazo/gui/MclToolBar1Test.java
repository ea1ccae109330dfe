package com.evdazo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEngineProxyHelper;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.mcllauncher.databinding.FragmentPagerBinding;
import com.evdazo.util.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MclToolBar1Test {

    private AppCompatActivity activity;
    private MclToolBar1 toolbar;

    @Before
    public void setUp() {
        MclEngineProxy.Reset();
        MclAndroidApplication.applicationContext = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AppDimension.setDeviceMetrics(activity.getResources().getDisplayMetrics());
        FragmentPagerBinding binding = FragmentPagerBinding.inflate(activity.getLayoutInflater());
        activity.setContentView(binding.getRoot());
        toolbar = binding.toolbar;
    }

    @Test
    public void inflatesFromXmlWithTitleIndicatorsAndClock() {
        TextView title = (TextView) toolbar.getChildAt(0);
        assertEquals("ScreenTitle", title.getContentDescription());
        MclClock clock = (MclClock) toolbar.getChildAt(toolbar.getChildCount() - 1);
        assertEquals(DateUtil.buildDateFormatFromMclMDFPattern(MclEngineProxyHelper.getSystemHourFormat()).format(new Date()),
                clock.getText().toString());
        assertTrue(toolbar.getChildAt(toolbar.getChildCount() - 2) instanceof MclBatteryIndicator);
        assertTrue(toolbar.getChildAt(toolbar.getChildCount() - 3) instanceof MclWifiIndicator);
    }
}
