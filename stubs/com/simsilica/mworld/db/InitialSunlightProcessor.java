// Stand-in for the world engine's sunlight pass: for each x/z, light 15 from the top of the
// column down to the first solid cell, 0 from there down.
package com.simsilica.mworld.db;

import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.LeafData;

public class InitialSunlightProcessor implements ColumnPostProcessor {
    public static final int SUNLIGHT = 15;

    @Override
    public void apply( ColumnData col ) {
        int size = LeafData.SIZE;
        LeafData[] leafs = col.getLeafs();
        // top = one above the highest solid cell of each x/z (0 when none)
        int[] top = new int[size * size];
        int minTop = Integer.MAX_VALUE;
        int maxTop = 0;
        for( int x = 0; x < size; x++ ) {
            for( int z = 0; z < size; z++ ) {
                int y = col.getHeight() - 1;
                while( y >= 0 ) {
                    LeafData leaf = leafs[y / size];
                    if( leaf.isEmpty() ) {
                        y = (y / size) * size - 1;
                    } else if( MaskUtils.getType(leaf.getCell(x, y % size, z)) != 0 ) {
                        break;
                    } else {
                        y--;
                    }
                }
                top[z * size + x] = y + 1;
                minTop = Math.min(minTop, y + 1);
                maxTop = Math.max(maxTop, y + 1);
            }
        }
        for( int j = 0; j < leafs.length; j++ ) {
            int base = j * size;
            if( base >= maxTop ) {
                leafs[j].fillLight(SUNLIGHT);
                continue;
            }
            leafs[j].fillLight(0);
            if( base + size <= minTop ) {
                continue;
            }
            for( int x = 0; x < size; x++ ) {
                for( int z = 0; z < size; z++ ) {
                    for( int y = Math.max(0, top[z * size + x] - base); y < size; y++ ) {
                        leafs[j].setLight(x, y, z, SUNLIGHT);
                    }
                }
            }
        }
    }
}
