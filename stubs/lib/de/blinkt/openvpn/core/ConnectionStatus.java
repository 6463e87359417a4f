/* Stand-in for ics-openvpn's ConnectionStatus (the OpenVPN engine): the levels this stand-in reports. */
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED
}
