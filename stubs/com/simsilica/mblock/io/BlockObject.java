// Stand-in for mblock's BlockObject: what a .blocks file holds, here just its cells.
package com.simsilica.mblock.io;

import com.google.common.base.MoreObjects;
import com.simsilica.mblock.CellArray;

public class BlockObject {
    public CellArray cells;

    public BlockObject( CellArray cells ) {
        this.cells = cells;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName()).add("cells", cells).toString();
    }
}
