/*
 * Stand-in for ics-openvpn's VpnStatus (the OpenVPN engine, served by no registry here): the state
 * listeners, told of every state and, when they register, of the last one.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private static String lastState = "NOPROCESS";
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    public static void addStateListener(StateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            listener.updateState(lastState, "", 0, lastLevel, null);
        }
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static void updateStateString(String state, String message, int resid, ConnectionStatus level) {
        lastState = state;
        lastLevel = level;
        for (StateListener listener : listeners) {
            listener.updateState(state, message, resid, level, null);
        }
    }

    // the stand-in keeps no log
    public static void initLogCache(File cacheDir) {
    }

    public static void flushLog() {
    }
}
