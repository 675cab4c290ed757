// Stand-in for entity data that reports every component change to listeners.
package com.simsilica.es;

public interface ObservableEntityData extends EntityData {
    void addEntityComponentListener( EntityComponentListener l );

    void removeEntityComponentListener( EntityComponentListener l );
}
