/*
 * Starts the app through AppHost and checks what Application set-up leaves behind, the home
 * screen, the disclaimer shown after a wait, and that accepting it starts the adaptor connection.
 * A second test has every permission prompt dismissed, after which the app stays home and sends
 * nothing.
 */
package com.dranobex.paclink.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;

import com.dranobex.paclink.PaclinkApplication;
import com.dranobex.paclink.host.AppHost;
import com.dranobex.paclink.ui.R;
import com.thefinestartist.Base;
import com.thefinestartist.utils.content.ContextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Application set-up, home screen, first-show disclaimer whose accept starts the connection, status line. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobTest {
    @Test
    public void startsAtHomeAndConnectsOnceTheDisclaimerIsAccepted() throws InterruptedException {
        AppHost host = new AppHost("start-job");
        Application app = RuntimeEnvironment.getApplication();
        // PaclinkApplication.onCreate ran to its end.
        assertSame(app, PaclinkApplication.getInstance());
        assertNotNull(PaclinkApplication.getInstance().billingManager);
        assertSame(app, Base.getContext());
        assertSame(app, ContextUtil.getApplicationContext());
        // AppHost writes the file-sender URL into this same preferences file before the activity
        // starts.
        assertSame(app.getSharedPreferences("DECISIV_FILE_SENDER", 0), ContextUtil.getSharedPreferences("DECISIV_FILE_SENDER", 0));
        assertTrue(new File(app.getFilesDir(), "gauges.realm").exists());

        assertEquals("DranobexActivity", host.activity().getClass().getSimpleName());
        assertTrue(host.screen().startsWith("Home"));
        assertTrue(host.activity().getActionBar().isShowing());
        assertTrue(host.activity().findViewById(R.id.home_logo).isShown());

        // The disclaimer button shows after about three seconds and the DisclaimerAppear flag is
        // already stored; nothing is served before the disclaimer is accepted.
        host.act("wait:3");
        assertTrue(host.activity().findViewById(R.id.disclaimer_button).isShown());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("DisclaimerAppear", false));
        assertTrue(host.adaptor().served().isEmpty());
        host.act("click:disclaimer_button");
        assertTrue(host.activity().findViewById(R.id.disclaimer_view) == null);
        // Five seconds let the connection finish: the first line served is the version 2 connect,
        // and the button row becomes visible.
        host.act("wait:5");
        assertEquals("Connected", host.status());
        assertEquals("v2 Connect", host.adaptor().served().get(0));
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.button_layout).getVisibility());
        host.close();
    }

    @Test
    public void dismissedLocationPromptLeavesTheAppAtHomeUnconnected() throws InterruptedException {
        AppHost host = new AppHost("start-prompt-dismissed");
        // Every later permission request gets an empty grant, so the app sees the prompt refused.
        host.dismissPermissionPrompts();
        host.act("wait:3");
        assertTrue(host.act("click:disclaimer_button"));
        host.act("wait:3");
        // Home stays on screen and the adaptor gets nothing.
        assertTrue(host.screen().startsWith("Home"));
        assertTrue(host.adaptor().served().isEmpty());
        host.close();
    }
}
