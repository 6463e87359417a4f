/*
 * Stand-in for ics-openvpn's OpenVPNThread (the OpenVPN engine, served by no registry here). No
 * tunnel: the "connection" is a TCP connection to the profile's remote, made off the main thread;
 * the result goes out through VpnStatus. stop() closes it.
 */
package de.blinkt.openvpn.core;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNThread implements Runnable {

    private static Socket socket;
    private final VpnProfile profile;

    public OpenVPNThread() {
        this(null);
    }

    OpenVPNThread(VpnProfile profile) {
        this.profile = profile;
    }

    @Override
    public void run() {
        Socket connection = new Socket();
        try {
            connection.connect(new InetSocketAddress(profile.mServerName, profile.mServerPort), 5000);
            synchronized (OpenVPNThread.class) {
                socket = connection;
            }
            Log.i("VPN", "OpenVPN connected to " + profile.mServerName + ":" + profile.mServerPort);
            VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        } catch (IOException e) {
            Log.i("VPN", "OpenVPN failed to reach " + profile.mServerName + ":" + profile.mServerPort);
            VpnStatus.updateStateString("NOPROCESS", e.getMessage(), 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }

    public static synchronized boolean stop() {
        try {
            if (socket != null) {
                socket.close();
                Log.i("VPN", "OpenVPN stopped");
            }
        } catch (IOException ignored) {
        }
        socket = null;
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        return true;
    }
}
