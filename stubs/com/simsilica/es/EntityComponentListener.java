// Stand-in for the component listener: told of every component set or removed in an ObservableEntityData.
package com.simsilica.es;

public interface EntityComponentListener {
    void componentChange( EntityChange change );
}
