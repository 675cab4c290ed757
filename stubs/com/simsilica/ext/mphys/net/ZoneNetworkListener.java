// Stand-in for the zone network listener: brackets each zone network frame.
package com.simsilica.ext.mphys.net;

public interface ZoneNetworkListener {
    void beginUpdate( long frameTime );

    void endUpdate();
}
