/*
 * Fills a 32 by 32 column of cells from a tile's terrain and fluid images. Each x/z position gets
 * solid blocks from y 0 up to its terrain elevation, then water up to its fluid level. The
 * constructor looks up the block and water indexes once. apply then walks the column's leafs from
 * the bottom up, writing ground into each leaf's LeafData and water into its FluidData. The top
 * one to three ground layers depend on the decoded terrain type, frozen flag and foliage; deeper
 * cells are stone, with a dirt floor at y 0.
 */
package zenratia.world;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.FluidName;
import com.simsilica.mblock.FluidTypeIndex;
import com.simsilica.mblock.FluidUtils;
import com.simsilica.mworld.CellGenType;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileColumnProcessor;
import com.simsilica.mworld.tile.TileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A simple column processor that just fills the column up
 *  to its generated elevation according to terrain type
 *  and floods it up to its fluid level.  It does not
 *  fill in caves.
 *
 */
public class BaseColumnProcessor implements TileColumnProcessor {

    static Logger log = LoggerFactory.getLogger(BaseColumnProcessor.class);

    /**
     * Terrain generation tag bits. The constructor ORs them into every terrain block index so the
     * written ground cells carry that tag; the water index is used without them.
     */
    public static final int TERRAIN_BITS = CellGenType.Terrain.apply(0);

    private WorldFractal fractal;
    private TileManager tileManager;

    private int seaLevel = 128;
    private int treeLine = 500;


    private int sandType;
    private int dirtType;
    private int grassType;
    private int stoneType;
    private int snowType;
    private int badType;

    private int waterType;

    public BaseColumnProcessor( WorldFractal fractal, TileManager tileManager ) {
        this.fractal = fractal;
        this.tileManager = tileManager;

        this.badType = BlockTypeIndex.getBadTypeIndex();
        this.sandType = BlockTypeIndex.findType( new BlockName("sand", "cube"), 1 ) | TERRAIN_BITS;
        this.dirtType = BlockTypeIndex.findType( new BlockName("dirt", "cube"), 1 ) | TERRAIN_BITS;
        this.grassType = BlockTypeIndex.findType( new BlockName("grass", "cube"), 1 ) | TERRAIN_BITS;
        this.stoneType = BlockTypeIndex.findType( new BlockName("stone", "cube"), 1 ) | TERRAIN_BITS;
        this.snowType = BlockTypeIndex.findType( new BlockName("snow", "cube"), 1 ) | TERRAIN_BITS;

        // Water keeps its plain index; apply adds a fill level to it through FluidUtils.setLevel.
        this.waterType = FluidTypeIndex.findType( new FluidName("water"), 1 );

    }

    /**
     *  Returns true if the column should get tessellated.
     */
    public boolean apply( ColumnData col, Tile tile ) {
        TerrainImage terrain = tile.get( TerrainImageType.Terrain, TerrainImage.class );
        TerrainImage water = tile.get( TerrainImageType.Fluid, TerrainImage.class );

        ColumnId columnId = col.getColumnId();
        // The column's offset inside its tile; adding it to i and k addresses the tile-wide
        // terrain and fluid images.
        Vec3i local = columnId.getTileLocal( null );

        // Cells are handled as 32 by 32 positions, and each leaf is taken as 32 cells tall.
        int size = 32;

        int leafCount = col.getLeafs().length;

        for( int i = 0; i < size; i++ ) {
            for( int k = 0; k < size; k++ ) {
                int xp = local.x + i;
                int zp = local.z + k;

                int elevation = terrain.getElevation(xp, zp);
                int type = terrain.getType( xp, zp );
                int baseType = TerrainTypes.getBaseType( type );
                int foliage = TerrainTypes.getFoliageLevel( type );
                boolean frozen = TerrainTypes.isFrozen(type);
                int fluidLevel = water.getElevation(xp, zp);
                int fluidType = water.getType(xp, zp);

                int fillBlock = stoneType;
                // Grass needs foliage and ground at or above the water surface. With the fluid
                // level at 128, a cell at elevation 128 can be grassy but one at 127 cannot.
                boolean grassy = foliage > 0 && elevation >= fluidLevel;
                int topBlock;
                // Only sand and dirt base types get their own surface block; every other base type
                // surfaces as stone.
                switch( baseType ) {
                    case TerrainTypes.TYPE_SAND:
                        topBlock = sandType;
                        break;
                    case TerrainTypes.TYPE_DIRT:
                        topBlock = dirtType;
                        break;
                    default:
                        topBlock = stoneType;
                        break;
                }

                // y is the height of the current cell; it keeps counting across leafs instead of
                // restarting at each one.
                int y = 0;;
                for( int j = 0; j < leafCount; j++ ) {
                    // Leaf and fluid data are fetched by the height of the leaf's lowest cell, not
                    // by the counter j.
                    LeafData leaf = col.getLeafData(y);
                    FluidData fluid = col.getFluidData(y);

                    for( int l = 0; l < size; l++, y++ ) {

                        // The bottom cell is always dirt, even where the elevation is 0 or less,
                        // because this test comes before the elevation checks.
                        if( y == 0 ) {
                            leaf.setCell(i, l, k, dirtType);
                        } else if( y < elevation ) {
                            // Example, not frozen, elevation 130: y 129 is grass when grassy and
                            // the top block otherwise, and y 128 down to 1 are stone.
                            if( y == elevation-1 ) {
                                if( frozen ) {
                                    leaf.setCell(i, l, k, snowType );
                                } else if( grassy ) {
                                    leaf.setCell(i, l, k, grassType);
                                } else {
                                    leaf.setCell(i, l, k, topBlock);
                                }
                            } else if( y == elevation-2 ) {
                                // Frozen ground gets extra surface layers. At elevation 130 with
                                // grassy frozen ground, y 129 is snow, y 128 grass and y 127 dirt.
                                // Frozen ground that isn't grassy has snow over the top block,
                                // then stone.
                                if( frozen ) {
                                    if( grassy ) {
                                        leaf.setCell(i, l, k, grassType);
                                    } else {
                                        leaf.setCell(i, l, k, topBlock);
                                    }
                                } else {
                                    leaf.setCell(i, l, k, fillBlock);
                                }
                            } else if( y == elevation-3 ) {
                                if( frozen && grassy ) {
                                    // Sometimes this shows up on dirt piles
                                    leaf.setCell(i, l, k, dirtType );
                                } else {
                                    leaf.setCell(i, l, k, fillBlock);
                                }
                            } else {
                                leaf.setCell(i, l, k, fillBlock);
                            }
                        } else if( y < fluidLevel-1 ) {
                            // less than max
                            fluid.setCell(i, l, k, FluidUtils.setLevel(waterType, 8) );
                        } else if( y == fluidLevel-1 ) {
                            // sort of random
                            fluid.setCell(i, l, k, FluidUtils.setLevel(waterType, 6) );
                        } else {
                            // found top of the ground and water
                            break;
                        }
                    }
                    // The inner break leaves y at the first cell above both ground and water. For
                    // example, elevation 120 and fluid level 128 give full water at y 120 to 126,
                    // level 6 at y 127, and a stop at y 128. The leaf walk ends here only when y
                    // is strictly above both heights.
                    if( y > elevation && y > fluidLevel ) {
                        break;
                    }
                }
            }
        }
        // The result does not depend on the column's contents, so every column passed through here
        // is flagged for tessellation.
        return true;
    }
}
