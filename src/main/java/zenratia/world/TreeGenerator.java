package zenratia.world;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;
import com.simsilica.mworld.tile.tree.AtlasCell;
import com.simsilica.mworld.tile.tree.Tree;
import com.simsilica.mworld.tile.tree.TreeLayer;
import com.simsilica.mworld.tile.tree.TreeType;
import com.simsilica.mworld.tile.tree.TreeTypeIndex;

import java.util.Random;

import zenratia.world.tree.ChristmasTreeType;
import zenratia.world.tree.PineTreeType;
import zenratia.world.tree.ScrubTreeType;
import zenratia.world.tree.SimpleTreeType;
import zenratia.world.tree.UmbrellaTreeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills a tile's tree layer once by scattering trees over its 1024×1024 terrain image. The
 * constructor registers eight tree types with a TreeTypeIndex and initializes it, and close
 * terminates that index. accept returns early for tiles whose layer already has a load version.
 * Otherwise it seeds a Random from the tile id and scans the cells in fixed order. For each dry
 * cell it derives a tree probability from foliage level and ecology, then picks a type from a
 * weighted array chosen by frozen flag and height. Placed trees mark cells in a used grid, and the
 * scan skips marked cells.
 */
public class TreeGenerator implements TileFunction, AutoCloseable 
{
    static Logger log = LoggerFactory.getLogger(TreeGenerator.class);
    
    private TreeTypeIndex treeTypes;
    
    private String atlasName = "Textures/tree-atlas.png";

    private TreeType simple = new SimpleTreeType("simple", new AtlasCell(atlasName, 0));
    private TreeType umbrella = new UmbrellaTreeType("umbrella", new AtlasCell(atlasName, 2));
    private TreeType scrub = new ScrubTreeType("scrub", new AtlasCell(atlasName, 3));
    private TreeType pine = new PineTreeType("pine1", new AtlasCell(atlasName, 4));
    private TreeType smallPine = new PineTreeType("pine2", new AtlasCell(atlasName, 4), 0, 3, 4, 3);
    private TreeType scrubPine = new PineTreeType("pine3", new AtlasCell(atlasName, 4), 4, 3, 3, 6);
    private TreeType simple2 = new PineTreeType("simple2", new AtlasCell(atlasName, 4), 4, 3, 3, 6);
    private TreeType xmas = new ChristmasTreeType("xmas", new AtlasCell(atlasName, 4), 4, 3, 3, 6);

    // Tree type distributions
    private TreeType[] baseTypes = new TreeType[]{ simple,simple,simple, simple,simple,simple, simple,simple,umbrella, umbrella,umbrella,umbrella, 
                                        scrub,scrub,smallPine, smallPine,scrubPine };
    private TreeType[] rockyTypes = new TreeType[]{ simple,simple,scrub, scrub,scrub,scrubPine, scrubPine,scrubPine,pine, pine,pine,pine, 
                                        pine,pine,pine, pine,pine };    
    /**
     * Repeated entries weight the choice, because accept picks a uniform index: here pine fills 8
     * of 17 slots, and in baseTypes simple fills 8 of 17.
     */
    private TreeType[] highTypes = new TreeType[]{ simple,simple,simple, simple,scrubPine,pine, pine,pine,pine, pine,umbrella,umbrella, 
                                        scrub,scrub,pine, pine,pine };    
    /**
     * This array holds 23 entries, 12 of them pine and 6 scrubPine, so cold or high cells lean
     * heavily toward pines.
     */
    private TreeType[] coldTypes = new TreeType[]{ simple,scrub,scrubPine, scrubPine,scrubPine,scrubPine, scrubPine,scrubPine,smallPine, smallPine,smallPine,pine, 
                                        pine,pine,pine, pine,pine,pine, 
                                        pine,pine,pine, pine,pine };

    // Used to determine the number of trees per square unit (meter)
    private WorldFractal fractal;
    
    public TreeGenerator( WorldFractal fractal ) {
        // Uses the shared TreeTypeIndex instance, which close will then terminate.
        this(fractal, TreeTypeIndex.getInstance());
    }
    
    public TreeGenerator( WorldFractal fractal, TreeTypeIndex treeTypes ) 
    {
        this.fractal = fractal;
        this.treeTypes = treeTypes;
        
        // Register the types so that they can be referenced later
        treeTypes.registerType(simple);
        treeTypes.registerType(umbrella);        
        treeTypes.registerType(scrub);
        treeTypes.registerType(pine);
        treeTypes.registerType(smallPine);
        treeTypes.registerType(scrubPine);
        treeTypes.registerType(simple2);
        treeTypes.registerType(xmas);
        // Called only after all eight registrations, so initialize sees the full set of types.
        treeTypes.initialize();
    }
    
    @Override
    public void close() { 
        // Terminates whichever index the constructor received, including the shared instance.
        treeTypes.terminate();
    } 
    
    @Override
    public void accept( Tile tile )
    {
        TreeLayer trees = tile.get(TreeLayer.class);
        // A negative load version is the only case that generates; calling accept again on a tile
        // returns here without drawing any randoms.
        if( trees.getVersion().getLoadVersion() >= 0 ) {
            // We've already been generated
            return;
        }
        
        log.info( "Generating trees for tile:" + tile );
        
        TerrainImage terrain   = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid     = tile.get(TerrainImageType.Fluid, TerrainImage.class);
        
        // We need a consistent random
        TileId id   = tile.getTileId();
        Vec3i world = id.getWorld(null);
        double xCorner = world.x;
        double zCorner = world.z;
        long mapId = id.getId();
        // Every later draw comes in fixed scan order from this seed, so changing the number or
        // order of rand calls shifts every tree after that point.
        Random rand = new Random(mapId);
        
        int seaLevel = 128;
        // 500 both cuts the probability and forces cold types; half of it, 250, selects the
        // high-altitude types.
        int treeLine = 500;
        
        int spacing = 1;
        // One flag per terrain cell; the scan covers 1 to 1022 with spacing 1, so every interior
        // cell is tested and the outer border never seeds a tree.
        boolean[][] used = new boolean[1024][1024];
        for( int x = 1; x < 1023; x += spacing ) {
            for( int z = 1; z < 1023; z += spacing ) {
                if( used[x][z] )
                    continue;
        
                // Cell world coordinates
                double xp = xCorner + x;
                double zp = zCorner + z;       
                
                int type = terrain.getType(x, z);
                int y = terrain.getElevation(x, z);
                double yp = y;
                // A surface below the fluid elevation is underwater and gets no tree.
                if( y < fluid.getElevation(x, z) ) {
                    continue;
                }
                                
                // Get the fractal for the probability of getting a tree at all
                int foliageLevel = (type & 0x18) >> 3;
                int wetnessLevel = (type & 0x60) >> 5;
                int frozen = type & 0x80;

                // Normalize ecology
                double ecology = fractal.getEcology(xp, yp, zp) / 0.82;      
                
                int test = 0;
                double t = 0;                
                // The per-cell chance comes from foliage level. Level 1 is ecology × 0.01, level 2
                // is ecology itself, and level 3 is a fixed 0.2. A raw ecology of 0.82 normalizes
                // to 1.0, so at level 2 every tested cell gets a tree.
                switch( foliageLevel ) {
                    case 0:
                        // no bushes
                        break;
                    case 1:
                        t = ecology * 0.01;
                        break;
                    case 2:
                        t = ecology;
                        break;
                    case 3:
                        t = 0.2;
                        break;
                }
                // Skipping here happens before any random draw, so bare cells consume no randoms.
                if( t == 0 )
                    continue;
                
                if( y > treeLine ) {
                    // Above the tree line the foliage level no longer matters: with ecology 1.0
                    // the chance is 0.0001.
                    t = ecology * 0.0001;
                }
                
                double r = rand.nextDouble();
                
                if( r >= t ) {
                    // No tree here                
                    continue;
                }
                
                TreeType[] types = baseTypes;
                // Frozen or above 500 uses coldTypes, above 250 uses highTypes, and anything lower
                // uses baseTypes.
                if( frozen > 0 || y > treeLine ) {
                    types = coldTypes;
                } else if( y > (treeLine / 2) ) {
                        types = highTypes;
                }
                
                // Get the tree type to create
                int index = rand.nextInt(types.length);
                TreeType treeType = types[index];
                
                Tree tree = treeType.createTree((short)x, (short)y, (short)z, terrain, rand);
                // createTree may return null, and a tree is kept only if its radius stays within
                // 0..1023 on both axes. A rejected tree marks nothing, so its cells stay available
                // to later candidates.
                if( tree != null && x - tree.radius >= 0 
                    && z - tree.radius >= 0 
                    && x + tree.radius <= 1023 
                    && z + tree.radius <= 1023 ) {
                        trees.addTree(tree);
                        // Marking cells in used makes the check at the top of the loop skip them,
                        // keeping later candidates off this tree.
                        tree.type.markTree(tree, used);
                }
            }
        }
    }
}
