// Stand-in for ext.mblock CellArrayFunctions: shape-name -> CellArray lookups for
// BlockShapeFactory; each returns null for names that are not its own.
package com.simsilica.ext.mblock;

import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.io.BlocksFileFormat;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class CellArrayFunctions {

    private CellArrayFunctions() {
    }

    /** Loads ".blocks" class path resources (such as "/Models/items/sword1.blocks"), cached by name. */
    public static Function<String, CellArray> blocksResource() {
        Map<String, CellArray> cache = new ConcurrentHashMap<>();
        return name -> {
            if( name == null || !name.endsWith(".blocks") ) {
                return null;
            }
            return cache.computeIfAbsent(name, n -> {
                try {
                    return BlocksFileFormat.loadCellArray(n);
                } catch( IOException e ) {
                    throw new RuntimeException("Error loading blocks resource:" + n, e);
                }
            });
        };
    }

    /** Looks up names made by CellArrayId.toFileName(), optionally "c_"-prefixed, in the storage. */
    public static Function<String, CellArray> cellArrayStorage( Function<CellArrayId, CellArray> storage ) {
        return name -> {
            CellArrayId id = CellArrayId.fromFileName(name);
            return id == null ? null : storage.apply(id);
        };
    }
}
