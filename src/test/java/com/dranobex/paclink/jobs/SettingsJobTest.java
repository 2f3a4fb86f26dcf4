package com.dranobex.paclink.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dranobex.paclink.host.AppHost;
import com.dranobex.paclink.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Settings: the about values, the new-adaptor switch, security name and code sent to the adaptor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Set by connectAndOpenSettings and read by every helper except text and last, so that call
     * must come first in each test.
     */
    private AppHost mHost;

    @Test
    public void showsSoftwareAndWhileConnectedTheAdaptorsVersions() throws InterruptedException {
        connectAndOpenSettings("settings-about");
        assertEquals("1.0", summary(R.string.about_software));
        assertEquals("5.2.1", summary(R.string.about_firmware));
        assertEquals("PL2-000417", summary(R.string.about_hardware_id));
        // Dropping the link and waiting a second brings up a dialog that OK closes; going home and
        // clicking settings again rebuilds the screen without a link.
        mHost.adaptor().dropLink();
        mHost.act("wait:1");
        mHost.act("dialog:OK");
        mHost.act("menu:home");
        assertTrue(mHost.act("click:setting_button"));
        assertEquals("1.0", summary(R.string.about_software));
        // With no adaptor connected the firmware row has no summary, so summary returns null,
        // while the software version is still shown.
        assertNull(summary(R.string.about_firmware));
        mHost.close();
    }

    @Test
    public void newAdaptorSwitchChangesTheProtocol() throws InterruptedException {
        connectAndOpenSettings("settings-adaptor");
        // The first connection speaks version 2, so switching to version 1 ends that link with a
        // v2 Disconnect and leaves the app offline.
        switchAdaptor("Adaptor version 1");
        assertTrue(mHost.adaptor().served().contains("v2 Disconnect"));
        assertEquals(text(R.string.offline_status), mHost.status());
        // Two more switches land on version 1 again; connecting now uses the v1 protocol, and its
        // first status is pre-loading.
        switchAdaptor("Adaptor version 2");
        switchAdaptor("Adaptor version 1");
        assertTrue(mHost.act("click:connectButton"));
        mHost.act("wait:3");
        assertTrue(mHost.adaptor().served().contains("v1 Connect"));
        assertEquals(text(R.string.preLoading_status), mHost.status());
        mHost.close();
    }

    @Test
    public void securityNameAndCodeReachTheAdaptorOnlyWhileConnected() throws InterruptedException {
        connectAndOpenSettings("settings-security");
        setText(3, "PACLink-7");
        setText(4, "123456");
        // The adaptor's log gives the code only by its length: 123456 is 6 characters.
        assertEquals("v2 SetSecurity name PACLink-7, code of 6 characters", last(mHost.adaptor().served()));
        BluetoothDevice adaptor = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
        assertEquals("PACLink-7", adaptor.getName());

        mHost.adaptor().dropLink();
        mHost.act("wait:1");
        mHost.act("dialog:OK");
        // Counts taken after the drop: with no link, a new name brings only the offline toast and
        // nothing more is served.
        int served = mHost.adaptor().served().size();
        int toasts = toasts().size();
        setText(3, "PACLink-8");
        assertEquals(List.of(text(R.string.offline_status)), toasts().subList(toasts, toasts().size()));

        // Adaptor version 1 refuses the change; the name stays as it was.
        switchAdaptor("Adaptor version 1");
        toasts = toasts().size();
        setText(3, "PACLink-9");
        assertEquals(List.of("This feature is not enabled ..."), toasts().subList(toasts, toasts().size()));
        // PACLink-8, set while offline, is still stored, so the offline refusal keeps the new
        // name, while the version 1 refusal does not store PACLink-9.
        assertEquals("PACLink-8", PreferenceManager.getDefaultSharedPreferences(mApp).getString(text(R.string.security_name), ""));
        // Neither the offline change nor the refused one reached the adaptor.
        assertEquals(served, mHost.adaptor().served().size());
        mHost.close();
    }

    @Test
    @Config(qualifiers = "+es")
    public void adaptorVersion1RefusesSecurityChangesInAnyLanguage() throws InterruptedException {
        connectAndOpenSettings("settings-security-es");
        switchAdaptor("Adaptor version 1");
        // Read with a null default, so the comparison also holds when no name was ever stored.
        String name = PreferenceManager.getDefaultSharedPreferences(mApp).getString(text(R.string.security_name), null);
        int toasts = toasts().size();
        setText(3, "PACLink-9");
        // The refusal toast keeps its English text under the Spanish qualifier.
        assertEquals(List.of("This feature is not enabled ..."), toasts().subList(toasts, toasts().size()));
        assertEquals(name, PreferenceManager.getDefaultSharedPreferences(mApp).getString(text(R.string.security_name), null));
        mHost.close();
    }

    private void connectAndOpenSettings(String label) throws InterruptedException {
        mHost = new AppHost(label);
        // The disclaimer button shows after about three seconds; five more seconds let the first
        // connection finish before settings open.
        mHost.act("wait:3");
        mHost.act("click:disclaimer_button");
        mHost.act("wait:5");
        assertTrue(mHost.act("click:setting_button"));
    }

    /** Clicks the new-adaptor row: the app says the adaptor changed and drops the link, if any. */
    private void switchAdaptor(String summary) throws InterruptedException {
        // Only toasts after this count are compared, and exactly one, adaptor_changed_text, must
        // appear.
        int toasts = toasts().size();
        assertTrue(mHost.act("click:list:5"));
        assertEquals(List.of(text(R.string.adaptor_changed_text)), toasts().subList(toasts, toasts().size()));
        // describe() joins the window's texts with " | ", so the row title and its new summary
        // appear side by side.
        assertTrue(mHost.describe().contains("New adaptor | " + summary));
        // Any open link is dropped on the change; the result of dialog:OK is not checked, so the
        // step passes with or without a dialog.
        mHost.act("wait:1");
        mHost.act("dialog:OK");
    }

    /**
     * Opens the row's text dialog, types into the field with id edit, then presses the positive
     * button; none of the three steps may be refused.
     */
    private void setText(int row, String value) throws InterruptedException {
        assertTrue(mHost.act("click:list:" + row));
        assertTrue(mHost.act("type:edit=" + value));
        assertTrue(mHost.act("dialog:positive"));
    }

    private String summary(int key) {
        // The settings are a PreferenceFragment in main_layout, and each preference key is the
        // string of the given resource id.
        PreferenceFragment settings = (PreferenceFragment) mHost.activity().getFragmentManager().findFragmentById(R.id.main_layout);
        CharSequence summary = settings.findPreference(text(key)).getSummary();
        return summary == null ? null : summary.toString();
    }

    private List<String> toasts() {
        List<String> texts = new ArrayList<>();
        // Reads each toast's text from the toast_text view of its own layout, in the order the
        // toasts were shown.
        for (Toast toast : shadowOf(mApp).getShownToasts()) {
            texts.add(((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
        }
        return texts;
    }

    private String text(int id) {
        return mApp.getString(id);
    }

    /**
     * The newest line the adaptor was served; the list must not be empty.
     */
    private static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }
}
