// Stand-in for the world engine's mask processor: keeps the raw cell values (block type plus
// generation bits) and brings each leaf's occupancy mask (solid count, empty flag) up to date,
// dropping the cell arrays of leafs that hold nothing.
package com.simsilica.mworld.db;

import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.LeafData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaskPostProcessor implements ColumnPostProcessor {
    static Logger log = LoggerFactory.getLogger(MaskPostProcessor.class);

    @Override
    public void apply( ColumnData col ) {
        int solid = 0;
        for( LeafData leaf : col.getLeafs() ) {
            solid += leaf.updateMask();
        }
        if( log.isTraceEnabled() ) {
            log.trace("Masked " + col + " solid cells:" + solid);
        }
    }
}
