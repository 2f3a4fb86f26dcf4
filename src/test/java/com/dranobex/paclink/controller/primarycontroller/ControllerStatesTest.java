/*
 * Feeds PacLinkManager's internal handler the Bluetooth channel's state and error messages and
 * checks the connection state each one produces, both in the message posted to the ui Inbox and in
 * getConnectionState(). A second test steps PreLoader through its timeouts, checking the
 * Preloading progress it posts and when it starts forwarding PGN data.
 */
package com.dranobex.paclink.controller.primarycontroller;

import static com.dranobex.paclink.controller.IPacLinkControllerInterface.BLUETOOTH_STATE_CHANGE;
import static com.dranobex.paclink.controller.IPacLinkControllerInterface.PACLINK_CONNECTION_STATE_CHANGE;
import static com.dranobex.paclink.controller.IPacLinkControllerInterface.PACLINK_PGN_DATA_UPDATE;
import static com.dranobex.paclink.controller.hardwareabstraction.BluetoothEvent.BLUETOOTH_ADAPTER_DISABLED;
import static com.dranobex.paclink.controller.hardwareabstraction.BluetoothEvent.BLUETOOTH_ADAPTER_ENABLED;
import static com.dranobex.paclink.controller.hardwareabstraction.BluetoothEvent.BLUETOOTH_DEVICE_CONNECTING;
import static com.dranobex.paclink.controller.hardwareabstraction.BluetoothEvent.BLUETOOTH_DEVICE_DISCOVERING;
import static com.dranobex.paclink.controller.hardwareabstraction.BluetoothEvent.BLUETOOTH_DEVICE_NOTCONNECTED;
import static com.dranobex.paclink.controller.hardwareabstraction.BluetoothEvent.BLUETOOTH_DISCOVERY_TIMEOUT;
import static com.dranobex.paclink.controller.hardwareabstraction.BluetoothEvent.HANDLE_BLUETOOTH_ERROR;
import static com.dranobex.paclink.controller.hardwareabstraction.BluetoothEvent.HANDLE_BLUETOOTH_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.dranobex.paclink.controller.IPacLinkControllerInterface.ConnectionStates;
import com.dranobex.paclink.controller.messagecontroller.AdaptorFramesTest.Inbox;
import com.dranobex.paclink.model.PaclinkAdaptorStates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The connection states PacLinkManager reports for channel events, and the PreLoader's progress. */
@RunWith(RobolectricTestRunner.class)
public class ControllerStatesTest {
    private final PacLinkManager manager = new PacLinkManager(RuntimeEnvironment.getApplication());
    private final Inbox ui = new Inbox();

    @Test
    public void channelEventsMapToConnectionStates() throws Exception {
        // The ui Inbox is the handler whose received messages the assertions read.
        manager.setListenerAndConnect(null, ui, false);
        // Reaches the private mManagerHandler by reflection so channel events can be injected as
        // the channel would send them; renaming the field breaks this test.
        Field field = PacLinkManager.class.getDeclaredField("mManagerHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(manager);
        // {what, arg1 from the Bluetooth channel, what posted to the UI}, and the state it carries
        int[][] events = {{HANDLE_BLUETOOTH_STATE, BLUETOOTH_ADAPTER_ENABLED, PACLINK_CONNECTION_STATE_CHANGE},
                {HANDLE_BLUETOOTH_STATE, BLUETOOTH_DEVICE_CONNECTING, PACLINK_CONNECTION_STATE_CHANGE},
                {HANDLE_BLUETOOTH_STATE, BLUETOOTH_DEVICE_DISCOVERING, PACLINK_CONNECTION_STATE_CHANGE},
                {HANDLE_BLUETOOTH_STATE, BLUETOOTH_DEVICE_NOTCONNECTED, PACLINK_CONNECTION_STATE_CHANGE},
                {HANDLE_BLUETOOTH_ERROR, BLUETOOTH_DISCOVERY_TIMEOUT, PACLINK_CONNECTION_STATE_CHANGE},
                {HANDLE_BLUETOOTH_STATE, BLUETOOTH_ADAPTER_DISABLED, BLUETOOTH_STATE_CHANGE}};
        // A discovery timeout maps to NotConnected like a device that is not connected, and a
        // disabled adapter goes out as BLUETOOTH_STATE_CHANGE carrying Disconnected.
        ConnectionStates[] states = {ConnectionStates.Initializing, ConnectionStates.Connecting, ConnectionStates.Discovering,
                ConnectionStates.NotConnected, ConnectionStates.NotConnected, ConnectionStates.Disconnected};
        for (int i = 0; i < events.length; i++) {
            // Clearing first makes last() find the message this event produced, not one from an
            // earlier row.
            ui.got.clear();
            handler.obtainMessage(events[i][0], events[i][1], -1).sendToTarget();
            // Runs the handler's looper so the event is handled before the assertions.
            shadowOf(handler.getLooper()).idle();
            assertEquals(states[i], ConnectionStates.forValue(ui.last(events[i][2]).arg1));
            // getConnectionState() returns the int value of the state, so the stored state must
            // match the one posted.
            assertEquals(states[i].getValue(), manager.getConnectionState());
        }
    }

    @Test
    public void preloadProgressReachesHundredInSixSteps() {
        PreLoader loader = new PreLoader(new Handler(Looper.getMainLooper()), ui, manager,
                new PaclinkAdaptorStates(new Inbox()));
        // After initialize the posted progress is 10.
        loader.initialize();
        loader.handleData(0xFEEC, 0);
        // Data arriving before any timeout is not forwarded to the UI.
        assertNull(ui.last(PACLINK_PGN_DATA_UPDATE));
        // Each timeout moves progress to the next value, 10, 25, 49, 62, 75 and 100, so the sixth
        // timeout, after 100 is shown, finishes preloading.
        for (int progress : new int[]{10, 25, 49, 62, 75, 100}) {
            assertEquals(ConnectionStates.Preloading.getValue(), ui.last(PACLINK_CONNECTION_STATE_CHANGE).arg1);
            assertEquals(progress, ui.last(PACLINK_CONNECTION_STATE_CHANGE).arg2);
            assertFalse(loader.hasFinished());
            loader.handleTimeOut();
        }
        assertTrue(loader.hasFinished());
        PreLoader second = new PreLoader(new Handler(Looper.getMainLooper()), ui, manager,
                new PaclinkAdaptorStates(new Inbox()));
        second.initialize();
        // After one timeout, a fresh loader forwards data with the PGN in arg1.
        second.handleTimeOut();
        second.handleData(0xFEEB, 0);
        assertEquals(0xFEEB, ui.last(PACLINK_PGN_DATA_UPDATE).arg1);
    }
}
