// Stand-in for mblock's CellUtils: rotations about +Y and mirrors of cell arrays. Each returns a
// new array and leaves its input untouched. Cell values are copied as they are.
package com.simsilica.mblock;

public final class CellUtils {
    private CellUtils() {
    }

    /**
     *  Rotates by the given number of quarter turns about +Y (counter-clockwise
     *  seen from above: +X goes to -Z).  Negative counts turn the other way.
     */
    public static CellArray rotate( CellArray cells, int quarterTurns ) {
        int turns = Math.floorMod(quarterTurns, 4);
        int sx = cells.getSizeX();
        int sy = cells.getSizeY();
        int sz = cells.getSizeZ();
        boolean swap = (turns & 1) != 0;
        CellArray result = swap ? new CellArray(sz, sy, sx) : new CellArray(sx, sy, sz);
        for( int y = 0; y < sy; y++ ) {
            for( int z = 0; z < sz; z++ ) {
                for( int x = 0; x < sx; x++ ) {
                    int nx, nz;
                    switch( turns ) {
                        case 1: nx = z; nz = sx - 1 - x; break;
                        case 2: nx = sx - 1 - x; nz = sz - 1 - z; break;
                        case 3: nx = sz - 1 - z; nz = x; break;
                        default: nx = x; nz = z; break;
                    }
                    result.setCell(nx, y, nz, cells.getCell(x, y, z));
                }
            }
        }
        return result;
    }

    public static CellArray mirrorX( CellArray cells ) {
        return mirror(cells, true);
    }

    public static CellArray mirrorZ( CellArray cells ) {
        return mirror(cells, false);
    }

    private static CellArray mirror( CellArray cells, boolean alongX ) {
        int sx = cells.getSizeX();
        int sy = cells.getSizeY();
        int sz = cells.getSizeZ();
        CellArray result = new CellArray(sx, sy, sz);
        for( int y = 0; y < sy; y++ ) {
            for( int z = 0; z < sz; z++ ) {
                for( int x = 0; x < sx; x++ ) {
                    int nx = alongX ? sx - 1 - x : x;
                    int nz = alongX ? z : sz - 1 - z;
                    result.setCell(nx, y, nz, cells.getCell(x, y, z));
                }
            }
        }
        return result;
    }
}
