/* Stand-in for ics-openvpn's IOpenVPNServiceInternal (the OpenVPN engine's service interface). */
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IOpenVPNServiceInternal extends IInterface {

    class Stub extends Binder implements IOpenVPNServiceInternal {
        public static IOpenVPNServiceInternal asInterface(IBinder binder) {
            // Binders from another process give null here; AIDL-generated stubs wrap them in a
            // Proxy.
            return binder instanceof IOpenVPNServiceInternal ? (IOpenVPNServiceInternal) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
