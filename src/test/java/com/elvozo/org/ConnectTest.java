/*
 * Drives MainActivity's connect, failover, cancel and disconnect paths against the stub config
 * server. Everything runs on the looper's fake clock, and the tests check status texts, the
 * engine's reported level, stored settings and which screens start.
 */
package com.elvozo.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

public class ConnectTest extends AppTestCase {

    /** The OpenVPN engine's last reported level, as its status listeners see it. */
    static ConnectionStatus engineLevel() {
        // The listener is removed straight after being added, so the result is only what
        // addStateListener delivers synchronously, or null if it delivers nothing.
        ConnectionStatus[] level = new ConnectionStatus[1];
        VpnStatus.StateListener listener = new VpnStatus.StateListener() {
            @Override
            public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus status, Intent intent) {
                level[0] = status;
            }

            @Override
            public void setConnectedVPN(String uuid) {
            }
        };
        VpnStatus.addStateListener(listener);
        VpnStatus.removeStateListener(listener);
        return level[0];
    }

    @Test
    public void openVpnSourceConnectsAfterPermissionAndConsent() throws Exception {
        serve("stubs/servers.json", true);
        // Ads off, keeping only the first server.
        load(list("stubs/servers.json", false, 0));
        MainActivity activity = track(Robolectric.buildActivity(MainActivity.class).setup()).get();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.relAction).performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(131, shadow.getNextStartedActivityForResult().requestCode);
        ShadowVpnService.setPrepareResult(null);
        shadow.callOnActivityResult(131, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.vpn_connecting), text(activity, R.id.lblStatus));
        advance(2000);
        until(() -> activity.findViewById(R.id.layout).getVisibility() == View.VISIBLE);
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, engineLevel());
        // The engine already reports connected while the screen still says please wait and
        // connecting; the connected status and the report screen follow only after 7 more seconds.
        assertEquals(activity.getString(R.string.please_wait), text(activity, R.id.lblMessage));
        assertEquals(activity.getString(R.string.vpn_connecting), text(activity, R.id.lblStatus));
        advance(7000);
        assertEquals(activity.getString(R.string.vpn_connected), text(activity, R.id.lblStatus));
        assertNotNull(started(ReportActivity.class));
        // A connection stores a timeStamp other than the default "0".
        assertFalse(AppConfig.getString(AppKeys.timeStamp, "0").equals("0"));
    }

    @Test
    public void v2raySourceConnectsAndItsStoredProtocolIsStoppedOnDisconnect() throws Exception {
        serve("stubs/servers.json", true);
        // Keeps only the second server; connecting stores "v2ray" as the protocol.
        load(list("stubs/servers.json", false, 1));
        ActivityController<MainActivity> main = main();
        MainActivity activity = main.get();
        connect(activity);
        assertEquals("v2ray", AppConfig.getString(AppKeys.proto, ""));
        assertEquals(activity.getString(R.string.vpn_connected), text(activity, R.id.lblStatus));
        activity.findViewById(R.id.relAction).performClick();
        // Pausing the main screen and building the dialog from the intent the app started stands
        // in for the system opening it.
        main.pause();
        DisconnectDialog dialog = Robolectric.buildActivity(DisconnectDialog.class, started(DisconnectDialog.class)).setup().get();
        dialog.findViewById(R.id.btnSubmit).performClick();
        advance(7000);
        until(() -> text(activity, R.id.lblStatus).equals(activity.getString(R.string.vpn_disconnect)));
        assertEquals(activity.getString(R.string.vpn_disconnect), text(activity, R.id.lblStatus));
    }

    @Test
    public void failoverTriesFourServersThenAsksToTryAgainAndRefreshesTheAddress() throws Exception {
        // The server list is served with its ports closed, so every attempt fails. With one
        // server, try again shows by 12.5 s (next test); here the fourth entry, index 3, is still
        // being tried at 47.5 s, and try again shows by 48.5 s.
        serve("stubs/servers-down.json", false);
        load(list("stubs/servers-down.json", false));
        MainActivity activity = main().get();
        activity.findViewById(R.id.relAction).performClick();
        advance(47500);
        assertEquals(activity.getString(R.string.vpn_connecting), text(activity, R.id.lblStatus));
        assertEquals(AppConfig.newAppModel.getConfig().getData().get(3).getSource(), AppConfig.getString(AppKeys.config, ""));
        advance(1000);
        assertEquals(activity.getString(R.string.try_again), text(activity, R.id.lblStatus));
        // After giving up, the stored address becomes the stub's: country "us", as passed to
        // serve, and 127.0.0.1.
        until(() -> AppConfig.getString(AppKeys.privateFlag, "").equals("us"));
        assertEquals("us", AppConfig.getString(AppKeys.privateFlag, ""));
        assertEquals("127.0.0.1", AppConfig.getString(AppKeys.privateIp, ""));
    }

    @Test
    public void aRejectedConfigCountsAsFailedAndPastTheListsEndTheListIsFetchedAgainFromTheSecondRoute() throws Exception {
        serve("stubs/servers.json", true);
        // The first route now points at a missing path on the stub, so the refetch must use the
        // second route.
        AppConfig.putString(AppKeys.baseUrlJson, server.url("missing"));
        // Prefixing remote with # comments those lines out of the OpenVPN config, so the single
        // server's attempt fails.
        load(list("stubs/servers-down.json", false, 0).replace("remote", "#remote"));
        MainActivity activity = main().get();
        activity.findViewById(R.id.relAction).performClick();
        advance(12500);
        assertEquals(activity.getString(R.string.try_again), text(activity, R.id.lblStatus));
        activity.findViewById(R.id.relAction).performClick();
        // The second tap, past the list's end, fetches again; the new list has two entries, and
        // connecting then succeeds.
        until(() -> AppConfig.newAppModel.getConfig().getData().size() == 2);
        advance(2000);
        until(() -> activity.findViewById(R.id.layout).getVisibility() == View.VISIBLE);
        assertTrue(AppConfig.getString(AppKeys.appCache, "").contains("Netherlands"));
    }

    @Test
    public void cancelStopsTheEngineAndResetsTheCounters() throws Exception {
        serve("stubs/servers.json", true);
        load(list("stubs/servers.json", false, 0));
        MainActivity activity = main().get();
        activity.findViewById(R.id.relAction).performClick();
        advance(2000);
        until(() -> activity.findViewById(R.id.layout).getVisibility() == View.VISIBLE);
        // Closing while connecting stops the engine and hides the layout at once; no report screen
        // opens after 7 s.
        activity.findViewById(R.id.imgClose).performClick();
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, engineLevel());
        assertEquals(View.GONE, activity.findViewById(R.id.layout).getVisibility());
        advance(7000);
        assertEquals(activity.getString(R.string.vpn_disconnect), text(activity, R.id.lblStatus));
        assertNull(started(ReportActivity.class));

        server.close();
        serve("stubs/servers-down.json", false);
        load(list("stubs/servers-down.json", false));
        MainActivity failing = main().get();
        failing.findViewById(R.id.relAction).performClick();
        advance(15000);
        // A tap 15 s into the failover cancels it and shows disconnected.
        failing.findViewById(R.id.relAction).performClick();
        assertEquals(failing.getString(R.string.vpn_disconnect), text(failing, R.id.lblStatus));
        advance(12000);
        failing.findViewById(R.id.relAction).performClick();
        assertEquals(failing.getString(R.string.vpn_connecting), text(failing, R.id.lblStatus));
        advance(2000);
        // A new tap starts again from the first entry, so the failover position was reset.
        assertEquals(AppConfig.newAppModel.getConfig().getData().get(0).getSource(), AppConfig.getString(AppKeys.config, ""));
    }

    @Test
    public void disconnectConfirmedStopsTheEngineAfterSevenSecondsAndCancelChangesNothing() throws Exception {
        serve("stubs/servers.json", true);
        load(list("stubs/servers.json", true, 0));
        ActivityController<MainActivity> main = main();
        MainActivity activity = main.get();
        activity.findViewById(R.id.relAction).performClick();
        connect(activity);
        String connected = activity.getString(R.string.vpn_connected);
        assertEquals(connected, text(activity, R.id.lblStatus));

        activity.findViewById(R.id.relAction).performClick();
        // A tap while connected starts the disconnect dialog with request code 141.
        assertEquals(141, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        main.pause();
        ActivityController<DisconnectDialog> cancelled = Robolectric.buildActivity(DisconnectDialog.class, started(DisconnectDialog.class)).setup();
        cancelled.get().findViewById(R.id.btnCancel).performClick();
        assertTrue(cancelled.get().isFinishing());
        // Cancel finishes the dialog; its result is passed back by hand, and the status stays
        // connected.
        shadowOf(activity).callOnActivityResult(141, shadowOf(cancelled.get()).getResultCode(), null);
        main.resume();
        assertEquals(connected, text(activity, R.id.lblStatus));

        activity.findViewById(R.id.relAction).performClick();
        ActivityController<DisconnectDialog> backed = Robolectric.buildActivity(DisconnectDialog.class, started(DisconnectDialog.class)).setup();
        backed.get().findViewById(R.id.btnSubmit).performClick();
        // Backing out after submit, before the dialog's 7 s have passed, leaves the engine
        // connected.
        backed.get().onBackPressed();
        backed.pause().stop().destroy();
        advance(7000);
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, engineLevel());

        activity.findViewById(R.id.relAction).performClick();
        main.pause();
        DisconnectDialog dialog = Robolectric.buildActivity(DisconnectDialog.class, started(DisconnectDialog.class)).setup().get();
        dialog.findViewById(R.id.btnSubmit).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.linLoading).getVisibility());
        // At 6.9 s the dialog is still open and the engine connected; at exactly 7 s it finishes
        // with RESULT_OK and the engine is down.
        advance(6900);
        assertFalse(dialog.isFinishing());
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, engineLevel());
        advance(100);
        assertTrue(dialog.isFinishing());
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, engineLevel());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        shadowOf(activity).callOnActivityResult(141, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        main.resume();
        assertEquals(activity.getString(R.string.vpn_disconnect), text(activity, R.id.lblStatus));
        advance(2000);
        // The after-disconnect ad is logged within 2 s of the main screen resuming.
        assertTrue(adShown("stub-after-disconnect"));
    }

    @Test
    public void connectDialogOpensTheReportAfterFiveSeconds() {
        ConnectDialog dialog = Robolectric.buildActivity(ConnectDialog.class).setup().get();
        advance(4900);
        assertFalse(dialog.isFinishing());
        advance(100);
        assertTrue(dialog.isFinishing());
        assertNotNull(started(ReportActivity.class));
    }
}
