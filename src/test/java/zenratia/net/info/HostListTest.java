package zenratia.net.info;

import java.util.List;

import org.junit.jupiter.api.Test;

import zenratia.GameConstants;

import static org.junit.jupiter.api.Assertions.*;

public class HostListTest {

    private static String describe( HostInfo h ) {
        return h.getFormatVersion() + " " + h.getName() + " " + h.getHost() + " " + h.getPort();
    }

    @Test
    public void loadAndUpgrade() throws Exception {
        HostList list = HostList.load(getClass().getResource("host-list.json"));
        List<HostInfo> hosts = list.getPublicHosts();
        // Before upgrade the host string keeps its port and surrounding spaces, the name is null
        // and the port is 0.
        assertEquals("0 null  old.example:4300  0", describe(hosts.get(1)));

        list.upgrade();
        // upgrade() changes the list in place, so hosts fetched earlier already show the new
        // values.
        assertEquals("1 Main main.example 5000", describe(hosts.get(0)));
        assertEquals("current", hosts.get(0).getDescription());
        // The port moves out of an old host string, a missing one gets the default
        assertEquals("1 old.example old.example 4300", describe(hosts.get(1)));
        assertEquals("1 bare.example bare.example " + GameConstants.DEFAULT_PORT, describe(hosts.get(2)));
        // More than one colon is an address, not host:port
        assertEquals("1 Six ::1 4400", describe(hosts.get(3)));
    }
}
