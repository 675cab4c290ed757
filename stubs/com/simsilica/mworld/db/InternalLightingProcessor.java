// Stand-in for the world engine's in-column lighting pass: spreads light one step, each dark
// non-solid cell next to a lit one (inside the column) gets that light minus one.
package com.simsilica.mworld.db;

import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.LeafData;
import java.util.ArrayList;
import java.util.List;

public class InternalLightingProcessor implements ColumnPostProcessor {

    @Override
    public void apply( ColumnData col ) {
        spread(col);
    }

    /**
     *  One spread step computed from the light as it was before the step.
     *  Returns the number of cells that got light.
     */
    public static int spread( ColumnData col ) {
        int size = LeafData.SIZE;
        LeafData[] leafs = col.getLeafs();
        List<Integer> lit = new ArrayList<>();
        for( int j = 0; j < leafs.length; j++ ) {
            LeafData leaf = leafs[j];
            int u = leaf.getUniformLight();
            // A lit leaf has no dark cells; a dark one between dark ones gets nothing
            if( u > 0 || (u == 0 && isDark(leafs, j - 1) && isDark(leafs, j + 1)) ) {
                continue;
            }
            for( int y = 0; y < size; y++ ) {
                int wy = j * size + y;
                for( int z = 0; z < size; z++ ) {
                    for( int x = 0; x < size; x++ ) {
                        if( leaf.getLight(x, y, z) != 0 || MaskUtils.getType(leaf.getCell(x, y, z)) != 0 ) {
                            continue;
                        }
                        int max = Math.max(Math.max(light(col, x - 1, wy, z), light(col, x + 1, wy, z)),
                                           Math.max(light(col, x, wy, z - 1), light(col, x, wy, z + 1)));
                        max = Math.max(max, Math.max(light(col, x, wy - 1, z), light(col, x, wy + 1, z)));
                        if( max > 1 ) {
                            lit.add((((wy * size) + z) * size + x) * 16 + max - 1);
                        }
                    }
                }
            }
        }
        for( int v : lit ) {
            int cell = v / 16;
            col.setLight(cell % size, cell / (size * size), (cell / size) % size, v % 16);
        }
        return lit.size();
    }

    private static boolean isDark( LeafData[] leafs, int j ) {
        return j < 0 || j >= leafs.length || leafs[j].getUniformLight() == 0;
    }

    private static int light( ColumnData col, int x, int y, int z ) {
        int size = LeafData.SIZE;
        if( x < 0 || z < 0 || y < 0 || x >= size || z >= size || y >= col.getHeight() ) {
            return 0;
        }
        return col.getLight(x, y, z);
    }
}
