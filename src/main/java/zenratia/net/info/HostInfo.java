package zenratia.net.info;

import com.google.common.base.MoreObjects;

import zenratia.GameConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  One public server in a HostList, read from JSON by Gson.  Entries written
 *  before HostList.FORMAT_VERSION 1 have no formatVersion and may give the
 *  port inside the host string ("host:port") or not at all; upgrade() brings
 *  them to the current format.
 */
public class HostInfo {

    static Logger log = LoggerFactory.getLogger(HostInfo.class);

    /**
     * Gson leaves a missing field at 0, so entries without it read as format 0 and get upgraded.
     */
    private int formatVersion;
    private String name;
    private String host;
    private int port;
    private String description;

    /**
     *  For Gson.
     */
    private HostInfo() {
    }

    public HostInfo( String name, String host, int port, String description ) {
        // New entries are already in the current format, so upgrade() leaves them alone.
        this.formatVersion = HostList.FORMAT_VERSION;
        this.name = name;
        this.host = host;
        this.port = port;
        this.description = description;
    }

    public void upgrade() {
        // Entries already in the current format are not changed.
        if( formatVersion >= HostList.FORMAT_VERSION ) {
            return;
        }
        log.info("Upgrading host entry from format " + formatVersion + ":" + this);
        if( host != null ) {
            host = host.trim();
            // Only a single colon counts as the port separator. Hosts with more colons, or a
            // leading colon, stay as they are. Example: "myhost:5000" gives host "myhost" and port
            // 5000.
            int split = host.lastIndexOf(':');
            // Old entries carried the port in the host string
            if( split > 0 && host.indexOf(':') == split ) {
                // A port field set above zero wins over the one in the string, but the string's
                // port part is still removed. A non-numeric port throws NumberFormatException.
                if( port <= 0 ) {
                    port = Integer.parseInt(host.substring(split + 1).trim());
                }
                host = host.substring(0, split);
            }
        }
        if( port <= 0 ) {
            port = GameConstants.DEFAULT_PORT;
        }
        if( name == null ) {
            // Falls back to the host with the port already stripped.
            name = host;
        }
        // Marks the entry current, so upgrading again changes nothing.
        formatVersion = HostList.FORMAT_VERSION;
    }

    public int getFormatVersion() {
        return formatVersion;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("formatVersion", formatVersion)
                .add("name", name)
                .add("host", host)
                .add("port", port)
                .add("description", description)
                .toString();
    }
}
