/*
 * Stand-in for ics-openvpn's VpnProfile (the OpenVPN engine, served by no registry here): the fields
 * the app sets, the remote that ConfigParser read, and the check that a remote is there.
 */
package de.blinkt.openvpn;

import android.content.Context;

public class VpnProfile {

    public String mName;
    public String mProfileCreator;
    public boolean mPersistTun;
    public String mUsername;
    public String mPassword;
    public String mServerName;
    public int mServerPort = 1194;

    public int checkProfile(Context context) {
        if (mServerName == null) {
            return R.string.no_remote_defined;
        }
        return R.string.no_error_found;
    }
}
