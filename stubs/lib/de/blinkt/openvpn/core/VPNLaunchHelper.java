/* Stand-in for ics-openvpn's VPNLaunchHelper (the OpenVPN engine): starts the stand-in's OpenVPNThread. */
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {

    public static void startOpenVpn(VpnProfile profile, Context context) {
        new Thread(new OpenVPNThread(profile)).start();
    }
}
