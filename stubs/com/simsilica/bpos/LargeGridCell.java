// Stand-in for the large-grid-cell component: the id of the large object grid cell an entity is in.
package com.simsilica.bpos;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

public class LargeGridCell implements EntityComponent, PersistentComponent {

    private long cellId;

    protected LargeGridCell() {
    }

    public LargeGridCell( long cellId ) {
        this.cellId = cellId;
    }

    public long getCellId() {
        return cellId;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("cellId", cellId).toString();
    }
}
