// Stand-in for mblock's CellArrayStorage: stores cell arrays under new ids and gets them back;
// as a Function it is the id -> cells lookup the shape factory uses.
package com.simsilica.mblock.db;

import java.util.function.Function;

import com.simsilica.mblock.CellArray;

public interface CellArrayStorage extends Function<CellArrayId, CellArray> {

    public CellArrayId store( CellArray cells );

    /** Returns null when nothing is stored under the id. */
    public CellArray get( CellArrayId id );

    @Override
    public default CellArray apply( CellArrayId id ) {
        return get(id);
    }
}
