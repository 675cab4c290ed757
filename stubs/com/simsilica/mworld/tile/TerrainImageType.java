// Stand-in for the world engine's tile image kinds: ground elevation/terrain type and fluid
// level/fluid type.
package com.simsilica.mworld.tile;

public enum TerrainImageType {
    Terrain, Fluid
}
