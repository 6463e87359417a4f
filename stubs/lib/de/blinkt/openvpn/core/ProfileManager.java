/* Stand-in for ics-openvpn's ProfileManager (the OpenVPN engine): holds the profile being run. */
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {

    private static VpnProfile temporaryProfile;

    public static void setTemporaryProfile(Context context, VpnProfile profile) {
        temporaryProfile = profile;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        temporaryProfile = null;
    }
}
