/*
 * Stand-in for ics-openvpn's ConfigParser (the OpenVPN engine, served by no registry here): reads the
 * config's "remote HOST [PORT [PROTO]]" and "proto" lines into a VpnProfile.
 */
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {

    private final VpnProfile profile = new VpnProfile();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            String[] args = line.trim().split("\\s+");
            if (args[0].equals("remote") || args[0].equals("proto")) {
                if (args.length < 2) {
                    throw new ConfigParseError("missing argument: " + line);
                }
                if (args[0].equals("remote")) {
                    // A later remote line overwrites the earlier one here, while ics-openvpn's
                    // parser keeps each remote as its own connection entry.
                    profile.mServerName = args[1];
                    try {
                        if (args.length > 2) {
                            profile.mServerPort = Integer.parseInt(args[2]);
                        }
                    } catch (NumberFormatException e) {
                        throw new ConfigParseError("bad port: " + line);
                    }
                }
            }
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError, IOException {
        return profile;
    }

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String reason) {
            super(reason);
        }
    }
}
