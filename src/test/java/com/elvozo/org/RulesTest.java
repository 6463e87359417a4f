/*
 * Checks rules that need no screen: CryptoManager round trips, the shuffled server list and the
 * choice of protocol by link scheme.
 */
package com.elvozo.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvozo.org.newmodel.DataItem;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class RulesTest extends AppTestCase {

    @Test
    public void cryptoManagerOpensAServerBodyAndRefusesABadOne() {
        // The trailing spaces must survive the round trip unchanged.
        String body = "{\"config\":{}}   ";
        assertEquals(body, CryptoManager.getShared().decrypt(CryptoManager.getShared().encrypt(body)));
        // A Base64 string that is not an encrypted body gives null instead of throwing.
        assertNull(CryptoManager.getShared().decrypt("bm90IGEgYm9keQ=="));
    }

    @Test
    public void shuffledServerListKeepsEveryServer() throws Exception {
        // Loading three times lets the shuffle run more than once. Five distinct sources each time
        // means every server survives the shuffle.
        for (int load = 0; load < 3; load++) {
            load(list("stubs/servers-down.json", false));
            Set<String> sources = new HashSet<>();
            for (DataItem server : AppConfig.newAppModel.getConfig().getData()) {
                sources.add(server.getSource());
            }
            assertEquals(5, sources.size());
        }
    }

    @Test
    public void linkSourcesGoToV2rayAndTheRestToOpenVpn() {
        // Each link scheme makes isOpenVpn return false and store "v2ray" as the protocol.
        for (String link : new String[]{"vmess://e30=", "vless://id@localhost:1", "ss://YQ@localhost:1", "trojan://pw@localhost:1"}) {
            assertFalse(AppConfig.isOpenVpn(link));
            assertEquals("v2ray", AppConfig.getString(AppKeys.proto, ""));
        }
        // A plain OpenVPN config text returns true and stores "openvpn".
        assertTrue(AppConfig.isOpenVpn("client\nremote localhost 1194 tcp\n"));
        assertEquals("openvpn", AppConfig.getString(AppKeys.proto, ""));
    }
}
