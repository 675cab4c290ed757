/*
 * Builds the block and fluid contents of one 32×32 column from a tile's terrain and fluid images,
 * then lets the tile's morphology and tree layers alter it. apply fetches the high-resolution
 * tile, calls generateColumn, runs whichever layers the tile has, and logs how long each stage
 * took. generateColumn fills each cell from the bottom up: solid blocks up to the terrain
 * elevation, then water up to the fluid level. Block and fluid type indexes are looked up once in
 * the constructor, so the per-cell loop only compares and stores ints.
 */
package zenratia.world;

import com.google.common.base.Function;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.FluidName;
import com.simsilica.mblock.FluidTypeIndex;
import com.simsilica.mblock.FluidUtils;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileManager;
import com.simsilica.mworld.tile.morph.MorphologyLayer;
import com.simsilica.mworld.tile.tree.TreeLayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileColumnGenerator implements Function<ColumnId,ColumnData>
{
    static Logger log = LoggerFactory.getLogger(TileColumnGenerator.class);

    private WorldFractal fractal;
    private TileManager tileManager;
    
    private int sandType;
    private int dirtType;
    private int grassType;
    private int stoneType;
    private int snowType;
    private int badType;

    private int waterType;

    private int seaLevel = 128;
    private int treeLine = 500;
    
    public TileColumnGenerator( WorldFractal fractal, TileManager tileManager ) 
    {
        this.fractal = fractal;
        this.tileManager = tileManager;
        this.badType = BlockTypeIndex.getBadTypeIndex();
        
        // Each material is resolved to its index once here; generateColumn writes these ints
        // directly into leaf cells.
        this.sandType = BlockTypeIndex.findType(new BlockName("sand", "cube"), 1);
        this.dirtType = BlockTypeIndex.findType(new BlockName("dirt", "cube"), 1);
        this.grassType = BlockTypeIndex.findType(new BlockName("grass", "cube"), 1);
        this.stoneType = BlockTypeIndex.findType(new BlockName("stone", "cube"), 1);
        this.snowType = BlockTypeIndex.findType(new BlockName("snow", "cube"), 1);
        
        this.waterType = FluidTypeIndex.findType(new FluidName("water"), 1);
    }
    
    @Override
    public ColumnData apply( ColumnId columnId )
    {
        TileId tileId = columnId.getTileId();
        
        long start = System.nanoTime();
        // The High resolution tile is the one whose Terrain and Fluid images generateColumn
        // samples per cell.
        Tile tile = tileManager.getTile(tileId, Resolution.High);
        long end = System.nanoTime();
        long tileGen = end - start;
        
        start = System.nanoTime();
        ColumnData result = generateColumn(tile, columnId);
        end = System.nanoTime();
        long colGen = end - start;
        
        // Let's apply layers
        boolean changed = false;
        
        // Apply morphology layer
        start = System.nanoTime();
        // Morphology runs before trees, so the tree layer is applied to a column that already
        // carries morphology edits; a tile without a layer simply skips that step.
        MorphologyLayer morphs = tile.get(MorphologyLayer.class);
        if( morphs != null ) {
            if( morphs.apply(result, tile) )
                changed = true;
        }
        end = System.nanoTime();
        long morphTime = end - start;
        
        // Apply the tree layer
        start = System.nanoTime();
        TreeLayer trees = tile.get(TreeLayer.class);
        if( trees != null ) {
            if( trees.apply(result, tile) )
                changed = true;
        }
        end = System.nanoTime();
        long treeTime = end - start;
        
        // Durations are nanoseconds divided by 1,000,000; for example, 2,500,000 ns prints as
        // 2.50.
        log.info( String.format("Times tilegen: %.02f ms  colgen: %.02f ms  morph: %.02f  trees: %.02f", tileGen/1000000.0, colGen/1000000.0, morphTime/1000000.0, treeTime/1000000.0) );
        
        return result;
    }

    /**
     * Writes every one of the 32×32 x/z cells of the column, stepping up through its leaves until
     * both the terrain and fluid surfaces are passed.
     */
    protected ColumnData generateColumn( Tile tile, ColumnId columnId ) {
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluidLevels = tile.get(TerrainImageType.Fluid, TerrainImage.class);
        
        int size = 32;
        
        // With 32-tall leaves, 672/32 gives 21 leaves, so the column spans y from 0 to 671.
        int leafCount = 672/size;
                
        ColumnData col = new ColumnData(columnId, leafCount);
        
        // The column's offset inside its tile; adding i and k gives the tile-local image
        // coordinates that the terrain and fluid images are indexed by.
        Vec3i local = columnId.getTileLocal(null);
        for( int i = 0; i < size; i++ ) {
            for( int k = 0; k < size; k++ ) {
                int xp = local.x + i;
                int zp = local.z + k;
                int elevation = terrain.getElevation(xp, zp);
                int type = terrain.getType(xp, zp);
                int baseType = TerrainTypes.getBaseType(type);
                int foliage = TerrainTypes.getFoliageLevel(type);
                boolean frozen = TerrainTypes.isFrozen(type);
                
                int fluidLevel = fluidLevels.getElevation(xp, zp);
                fluidLevels.getType(xp, zp);
                
                int topBlock;
                int fillBlock = stoneType;
                // Foliage alone is not enough: a surface below the water level stays bare, so with
                // elevation 120 and fluid level 128 no grass is placed.
                boolean grassy = foliage > 0 && elevation >= fluidLevel;
                
                // Base block type is the surface color of the region, including
                // beaches.
                switch( baseType ) {
                    // Only sand and dirt get their own top block; all five stone variants and ice
                    // fall to the default stone.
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

                // Rather than iterate per sector level, let's iterate
                // the entire column and track the leaf jump
                int l = 0; // ultimate leaf index
                // y counts layers across the whole column while j counts within the current leaf;
                // getLeafData(y) and getFluidData(y) pick the leaf containing y.
                int y = 0; // cumulative y layer that crosses leafs
                while( l < leafCount ) {
                    LeafData leaf = col.getLeafData(y);
                    FluidData fluid = col.getFluidData(y);
                    
                    for( int j = 0; j < 32; j++ ) {
                        // The bottom layer is dirt even where elevation is 0 or less, so every
                        // column has at least one solid cell.
                        if( y == 0 ) {
                            // Bottom block is always dirt
                            leaf.setCell(i, j, k, dirtType);
                            y++;
                            continue;
                        } 
                        // The top three layers depend on frozen and grassy. For elevation 100, an
                        // unfrozen grassy cell gets grass at y 99 and stone below it. A frozen
                        // grassy cell gets snow at 99, grass at 98 and dirt at 97, with stone
                        // below.
                        if( y < elevation ) {
                            if( y == elevation - 1 ) {
                                // The topmost block is the base color, except
                                // for frozen which gets an unconditional snow,
                                // or a grass block with grass. 
                                if( frozen ) {
                                    leaf.setCell(i, j, k, snowType);
                                } else if( grassy ) {
                                    leaf.setCell(i, j, k, grassType);                                
                                } else {
                                    leaf.setCell(i, j, k, topBlock);
                                }
                            } else if( y == elevation - 2 ) {
                                // Under snow the second block down is grass or
                                // the top color, otherwise it is fill.
                                if( frozen ) {
                                    if( grassy ) {
                                        leaf.setCell(i, j, k, grassType);
                                    } else {
                                        leaf.setCell(i, j, k, topBlock);
                                    }
                                } else {
                                    leaf.setCell(i, j, k, fillBlock);
                                }
                            } else if( y == elevation - 3 ) {
                                // Dirt under frozen grass
                                if( frozen && grassy ) {
                                    leaf.setCell(i, j, k, dirtType);
                                } else {
                                    leaf.setCell(i, j, k, fillBlock);
                                }
                            } else {
                                leaf.setCell(i, j, k, fillBlock);
                            }
                            y++;
                            continue;
                        } else if( y < fluidLevel - 1 ) {                    
                            fluid.setCell(i, j, k, FluidUtils.setLevel(waterType, 8));
                            y++;
                            continue;
                        } else if( y == fluidLevel - 1 ) { 
                            fluid.setCell(i, j, k, FluidUtils.setLevel(waterType, 6));
                            y++;
                            continue;
                        }
                        // Above both surfaces nothing is written, so the rest of this leaf is left
                        // empty.
                        break;
                    }
                    // Stops climbing once y is above both surfaces; otherwise l advances, which
                    // caps the loop at leafCount iterations even when a leaf adds no cells.
                    if( y > elevation && y > fluidLevel ) {
                        break;
                    }
                    l++;
                }
            }
        }
        return col;
    }

}
