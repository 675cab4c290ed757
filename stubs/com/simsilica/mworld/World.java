// Stand-in for the world engine's world: raw cells by world position and columns by id.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;

public interface World {
    public int getWorldCell( Vec3d worldPos );

    public void setWorldCell( Vec3d worldPos, int value );

    public ColumnData getColumn( ColumnId id );
}
