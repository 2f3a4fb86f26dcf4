/*
 * Connects, opens the gauges screen and checks six gauge texts and the gauge XML stored for
 * Decisiv, first in imperial units and then in metric after the settings list switches units. In
 * between, the refresh button starts and then stops the adaptor's streaming.
 */
package com.dranobex.paclink.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.dranobex.paclink.host.AppHost;
import com.dranobex.paclink.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The gauges show the adaptor's bus data, decoded by the app, in imperial or metric units. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GaugesJobTest {
    private AppHost mHost;

    @Test
    public void showsTheBusValuesInImperialThenMetricUnits() throws InterruptedException {
        mHost = new AppHost("gauges");
        mHost.act("wait:3");
        mHost.act("click:disclaimer_button");
        mHost.act("wait:5");
        assertTrue(mHost.act("click:gauge_button"));
        mHost.act("wait:3");
        assertEquals("Scale : Imperial", mHost.activity().getActionBar().getTitle());
        // Bus data: 1450 rpm, 88 km/h, boost 150 kPa, oil 380 kPa, coolant 108 C, 412345.5 km.
        assertGauges("1450", "54", "21.755", "55.114", "226", "256,219");
        String xml = mHost.activity().getSharedPreferences("DECISIV_FILE_SENDER", Context.MODE_PRIVATE).getString("Gauges", "");
        assertTrue(xml, xml.contains("<Desc>RPM</Desc>\n\t\t\t<Value>1450</Value>\n\t\t\t<Units>rpm</Units>"));
        assertTrue(xml, xml.contains("<Desc>Vehicle Speed</Desc>\n\t\t\t<Value>54</Value>\n\t\t\t<Units>mph</Units>"));

        assertTrue(mHost.act("click:refresh_gauge_button"));
        mHost.act("wait:2");
        // The first click asks for a stream every 200 ms; the rest of the log line is not checked.
        assertTrue(mHost.adaptor().served().toString(), mHost.adaptor().served().stream().anyMatch(s -> s.startsWith("v2 AddStream 0 every 200 ms: ")));
        mHost.act("click:refresh_gauge_button");
        // A second click on the same button stops the stream.
        assertTrue(mHost.adaptor().served().contains("v2 StopStreaming"));

        mHost.act("click:setting_button");
        // Row 1 of the settings list selects metric, which the gauges screen picks up when it
        // opens again.
        assertTrue(mHost.act("click:list:1"));
        mHost.act("click:gauge_button");
        mHost.act("wait:3");
        assertEquals("Scale : Metric", mHost.activity().getActionBar().getTitle());
        // In metric the bus values appear as they are: pressures with one decimal, and the
        // odometer cut to a whole 412,345.
        assertGauges("1450", "88", "150.0", "380.0", "108", "412,345");
        xml = mHost.activity().getSharedPreferences("DECISIV_FILE_SENDER", Context.MODE_PRIVATE).getString("Gauges", "");
        assertTrue(xml, xml.contains("<Desc>Boost Pressure</Desc>\n\t\t\t<Value>150.0</Value>\n\t\t\t<Units>kpa</Units>"));
        mHost.close();
    }

    private void assertGauges(String... values) {
        // The six gauges in a fixed order. The values must come in the same order, and at least
        // six must be given.
        int[] ids = {R.id.RPMText, R.id.VehSpeedText, R.id.BoostPressureText, R.id.OilPressureText, R.id.CoolantTempText, R.id.OdometerText};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(values[i], ((TextView) mHost.activity().findViewById(ids[i])).getText().toString());
        }
    }
}
