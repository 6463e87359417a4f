/*
 * Stand-in for ics-openvpn's OpenVPNService (the OpenVPN engine, served by no registry here): the
 * VpnService that the app binds, with the connection flag and names the app hands it.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

public class OpenVPNService extends VpnService {

    public static String countryName = "";
    public static String appName = "";
    public static boolean isVpnConnect = false;

    @Override
    public IBinder onBind(Intent intent) {
        return new IOpenVPNServiceInternal.Stub();
    }

    public static void setConnect(Context context) {
        isVpnConnect = true;
    }

    public static void setDisconnect(Context context) {
        isVpnConnect = false;
    }

    // the stand-in posts no notification
    public static void cancelNotification() {
    }
}
