/*
 * Reads a JSON host list from a URL into this class through Gson, which fills the private fields
 * by reflection, then lets callers upgrade each host entry in place.
 */
package zenratia.net.info;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.io.Resources;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostList {

    static Logger log = LoggerFactory.getLogger(HostList.class);

    public static final int FORMAT_VERSION = 1;

    private int formatVersion;
    private List<HostInfo> publicHosts;

    public static HostList load( URL url ) throws IOException {
        GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
        Gson gson = gsonBuilder.create();
        // The whole resource is read into one string as UTF-8 before parsing, and any read failure
        // surfaces as IOException.
        String json = Resources.toString(url, Charsets.UTF_8);
        return gson.fromJson(json, HostList.class);
    }

    /**
     * Delegates to each HostInfo's own upgrade, in list order.
     */
    public void upgrade() {
        for( HostInfo host : publicHosts ) {
            host.upgrade();
        }
    }

    public List<HostInfo> getPublicHosts() {
        return publicHosts;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                    .add("publicHosts", publicHosts)
                    .toString();
    }
}
