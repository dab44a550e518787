/*
 * Tests that the app connects to and disconnects from the simulated car module through the AppHost
 * harness: the start screen, connecting through the device list, the firmware exchange,
 * disconnecting from the service's notification, a screen restored after the process ended, a
 * module that gives no firmware answer, and Bluetooth switched off. The two helpers read the
 * toolbar subtitle and the visibility of the connect button, which these tests use as the
 * connection state: "Not connected" with a visible button when disconnected, and no subtitle with
 * the button gone when connected.
 */
package com.dorritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dorritec.activities.MainMenu;
import com.dorritec.activities.Maintenance;
import com.soltalio.dorritec.common.activities.DeviceListActivity;
import com.soltalio.dorritec.common.activities.HappyActionBarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import carmodule.CarModule;

/** Start the app, connect to the module, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private static CharSequence subtitle(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.include)).getSubtitle();
    }

    private static int fab(Activity screen) {
        return screen.findViewById(R.id.fab).getVisibility();
    }

    @Test
    public void startOpensMainMenuWithSixTilesNotConnected() {
        AppHost host = AppHost.start("GA_2.0");

        assertTrue(host.top() instanceof MainMenu);
        assertEquals(6, ((GridView) host.top().findViewById(R.id.gridView)).getCount());
        assertEquals("Not connected", String.valueOf(subtitle(host.top())));
        assertEquals(View.VISIBLE, fab(host.top()));
    }

    @Test
    public void connectThroughTheDeviceListThenDisconnectFromTheNotification() throws Exception {
        AppHost host = AppHost.start("GA_2.0");
        host.tap("Connect");
        assertTrue(host.top() instanceof DeviceListActivity);
        host.tap(CarModule.NAME);
        // Waits for the connection to be made, then runs long enough for the firmware exchange to
        // finish.
        host.awaitConnection();
        host.run(3000);

        assertTrue(host.service.isConnected());
        // The chosen module's MAC is saved under "settings_mac_adress".
        assertEquals(CarModule.MAC, Help.getPref().getString("settings_mac_adress", null));
        assertTrue(host.module.received.contains("I-03-05|000|E"));
        // The harness was started with "GA_2.0", which the service recognises as GA firmware.
        assertEquals(com.dorritec.bluetooth.HappyService.FIRMWARE.GA, host.service.firmware);
        assertNull(ShadowToast.getLatestToast());
        assertNull(subtitle(host.top()));
        assertEquals(View.GONE, fab(host.top()));

        host.module.send("O-03-06|50|E");
        host.run(300);
        assertEquals("50", host.service.getValue(306));

        Notification connected = shadowOf(host.service).getLastForegroundNotification();
        assertEquals("Disconnect", String.valueOf(connected.actions[0].title));
        // Sending the notification action's PendingIntent works like tapping Disconnect.
        connected.actions[0].actionIntent.send();
        host.run(500);

        assertFalse(host.service.isConnected());
        assertEquals("Not connected", String.valueOf(subtitle(host.top())));
        assertEquals(View.VISIBLE, fab(host.top()));
    }

    @Test
    public void aScreenBroughtBackAfterTheProcessEndedBindsTheServiceItselfAndConnects() {
        // Brings back the Maintenance screen directly, without going through the main menu, so the
        // screen has to bind the service itself.
        AppHost host = AppHost.restore("GA_2.0", Maintenance.class);
        host.connect();
        host.module.send("O-01-01|12.6|E");
        host.run(500);

        assertNull(subtitle(host.top()));
        assertEquals("12.6 V", ((TextView) host.top().findViewById(R.id.maintenance_battery_voltage)).getText().toString());
    }

    @Test
    public void aModuleWithoutFirmwareAnswerShowsTheBuyNotice() {
        // With null, the simulated module gives no firmware answer; the long run lets the app give
        // up waiting and show the notice.
        AppHost host = AppHost.start(null);
        host.connect();
        host.run(5000);

        TextView notice = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals(host.app.getString(R.string.core_buy), notice.getText().toString());
    }

    @Test
    public void withBluetoothOffTheConnectButtonFirstAsksToEnableIt() {
        AppHost host = AppHost.start("GA_2.0");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.tap("Connect");

        // The request to enable Bluetooth is recorded as an external activity call with the app's
        // request code.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, host.external.get(0).intent.getAction());
        assertEquals(HappyActionBarActivity.REQUEST_ENABLE_BT, host.external.get(0).requestCode);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Bluetooth is switched back on before a successful answer is given, so the device list
        // can open.
        host.answerExternal(Activity.RESULT_OK, null);
        assertTrue(host.top() instanceof DeviceListActivity);
    }
}
