/*
 * Fills the insert layer of each newly generated tile with building placements: the spawn tower on
 * the tile holding the spawn point, then a seeded random number of test buildings from the
 * registry. Buildings go on cells whose 11 by 11 neighbourhood varies in elevation by at most one,
 * that lie above sea level and that have fluid type zero or less. Each placement's height is the
 * average terrain elevation under the model's footprint minus the factory's yOffset. The Random is
 * seeded with the tile id, so for the same tile and candidate set the count, models and
 * orientations repeat.
 */
package zenratia.world.town;

import com.google.common.collect.Iterables;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mworld.BlockData;
import com.simsilica.mworld.BlockDataId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;
import com.simsilica.mworld.tile.insert.BlockInsert;
import com.simsilica.mworld.tile.insert.InsertLayer;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Test tile function that places the spawn tower on the spawn tile
 *  and random test buildings on smooth, dry terrain above sea level.
 *  Only runs for tiles that have not been loaded before.
 *
 *  Tiles are treated as 1024 by 1024 cells in local x and z throughout.
 *
 */
public class TownTestTileFunction implements TileFunction {

    static Logger log = LoggerFactory.getLogger(TownTestTileFunction.class);

    /**
     * Candidate cells need an elevation strictly greater than this.
     */
    private int seaLevel = 128;

    private int woodType;
    private int wattleType;
    private Vec3d spawnLoc;
    private TileId spawnTileId;
    private TestBlockRegistry blocksRegistry;

    /**
     * The registry must hold the spawn tower, because accept looks it up with findFirst and uses
     * the result directly.
     */
    public TownTestTileFunction( TestBlockRegistry blocksRegistry, Vec3d spawnLoc ) {
        int badType = BlockTypeIndex.getBadTypeIndex();
        this.woodType = BlockTypeIndex.findType(new BlockName("wood", "cube"), badType);
        this.wattleType = BlockTypeIndex.findType(new BlockName("W&D", "cube"), badType);
        this.blocksRegistry = blocksRegistry;
        this.spawnLoc = spawnLoc;
        this.spawnTileId = TileId.fromWorld(spawnLoc.x, spawnLoc.z);
    }

    @Override
    public void accept( Tile tile ) {
        InsertLayer inserts = tile.get(InsertLayer.class);

        // A tile whose insert layer has a load version of zero or more is left untouched.
        if( inserts.getVersion().getLoadVersion() >= 0 )
            return;

        // This is the tile's world-space corner; local cell coordinates are world coordinates
        // minus this origin.
        Vec3i origin = tile.getTileId().getWorld(null);
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);

        // At least the tile under the spawn point
        // will have a building
        if( tile.getTileId().getId() == spawnTileId.getId() ) {
            // The spawn point's local cell in this tile; its y is replaced below by the averaged
            // terrain height.
            Vec3i pos = new Vec3i((int)spawnLoc.x - origin.x, (int)spawnLoc.y,
                                  (int)spawnLoc.z - origin.z);
            TestBlockRegistry.BuildingFactory factory = blocksRegistry.getSpawnTower();
            BlockDataId blockDataId = blocksRegistry.findFirst(factory.name);
            int carveFlags = 2;
            BlockData data = blocksRegistry.apply(blockDataId);
            int xSize = data.getCells().getSizeX();
            int ySize = data.getCells().getSizeY();
            int zSize = data.getCells().getSizeZ();

            // Try to find a better elevation matching the spawn radius
            Vec3i loc = pos.add(origin).subtractLocal(4, 1, 4);
            int xBase = pos.x - 4;
            int zBase = pos.z - 4;
            int total = 0;
            int samples = 0;
            for( int x = 0; x < xSize; x++ ) {
                for( int z = 0; z < zSize; z++ ) {
                    // Footprint cells outside the tile are skipped. If none remain, 0.0 / 0 is NaN
                    // and Math.round returns 0.
                    if( xBase + x < 0 || xBase + x > 1023 )
                        continue;
                    if( zBase + z < 0 || zBase + z > 1023 )
                        continue;
                    total += terrain.getElevation(xBase + x, zBase + z);
                    samples++;
                }
            }
            // Example: a 3 by 3 footprint whose elevations sum to 1305 averages 145, and a yOffset
            // of 1 puts loc.y at 144.
            loc.y = (int)Math.round((double)total / samples);
            loc.y -= factory.yOffset;

            inserts.addInsert(new BlockInsert(loc, blockDataId, carveFlags,
                                              xSize, ySize, zSize, factory.aboveGround,
                                              factory.groundLevel, -1L));
        }


        // Each entry becomes the max minus min elevation in an 11 by 11 window around the cell,
        // clipped at the tile edges. That is up to about 127 million elevation reads per new tile.
        int[][] roughness = new int[1024][1024];
        int kernelRadius = 5;
        int kernelSize = kernelRadius * 2 + 1;
        for( int x = 0; x < 1024; x++ ) {
            for( int z = 0; z < 1024; z++ ) {
                int min = Integer.MAX_VALUE;
                int max = Integer.MIN_VALUE;
                for( int i = 0; i < kernelSize; i++ ) {
                    for( int j = 0; j < kernelSize; j++ ) {
                        int x1 = x - kernelRadius + i;
                        if( x1 < 0 || x1 >= 1024 )
                            continue;
                        int z1 = z - kernelRadius + j;
                        if( z1 < 0 || z1 >= 1024 )
                            continue;
                        int e = terrain.getElevation(x1, z1);
                        min = Math.min(e, min);
                        max = Math.max(e, max);
                    }
                }
                roughness[x][z] = max - min;
            }
        }

        int count = 0;
        int threshold = 2;
        Set<Vec3i> candidates = new HashSet<>();
        for( int x = 0; x < 1024; x++ ) {
            for( int z = 0; z < 1024; z++ ) {
                int r = roughness[x][z];
                int e = terrain.getElevation(x, z);
                int f = fluid.getType(x, z);
                // A threshold of 2 accepts only windows whose height range is 0 or 1.
                if( Math.abs(r) < threshold && e > seaLevel && f <= 0 ) {
                    count++;
                    candidates.add(new Vec3i(x, e, z));
                    roughness[x][z] = e;
                } else {
                    roughness[x][z] = -1;
                }
            }
        }

        log.info("Smooth count:" + count);

        // Now place some towns
        Random rand = new Random(tile.getTileId().getId());
        // Example: 25,000 smooth cells give count / 1000 = 25, so 1 to 25 buildings. With under
        // 2000 cells the bound is 1, so exactly one building is tried, even with no candidates.
        int buildingCount = 1 + rand.nextInt(Math.max(1, count / 1000));

        log.info("Building count:" + buildingCount);

        final int grass = 9;

        for( int i = 0; i < buildingCount; i++ ) {
            // The set loses one cell per placement, so this is hit when the tile had fewer smooth
            // cells than the drawn count, including none.
            if( candidates.isEmpty() ) {
                log.warn("Ran out of candidates");
                break;
            }
            int index = rand.nextInt(candidates.size());
            // Iterables.get walks the HashSet up to the index. The pick therefore depends on the
            // set's iteration order as well as the draw, and its cost grows with the index.
            Vec3i pos = Iterables.get(candidates, index);
            log.info("Building:" + pos);

            int xSize = (2 + rand.nextInt(2)) * 4 + 2;
            int ySize = 0;

            // These draws share the seeded Random with the position pick, so reordering the calls
            // changes every later placement on the tile.
            TestBlockRegistry.BuildingFactory factory = blocksRegistry.getRandomBuilding(rand);
            BlockDataId blockDataId = blocksRegistry.getRandomOrientation(factory, rand);
            int carveFlags = 2;
            BlockData data = blocksRegistry.apply(blockDataId);
            xSize = data.getCells().getSizeX();
            ySize = data.getCells().getSizeY();
            int zSize = data.getCells().getSizeZ();

            // Centres the building on the candidate cell.
            Vec3i loc = pos.add(origin).subtractLocal(xSize / 2, 1, zSize / 2);

            // Need to make sure the building is entirely inside the
            // tile.
            int xBase = pos.x - xSize / 2;
            int zBase = pos.z - zSize / 2;
            // Clamping moves loc and xBase together, keeping loc.x equal to origin.x plus xBase.
            // Example: pos.x 3 with xSize 14 gives xBase -4, which becomes 0 while loc.x rises by
            // 4. pos.x 1020 gives xBase 1013, ending at 1027, so both move back 3 to start at
            // 1010.
            if( xBase < 0 ) {
                loc.x -= xBase;
                xBase = 0;
            } else if( xBase + xSize > 1024 ) {
                loc.x -= (xBase + xSize - 1024);
                xBase = 1024 - xSize;
            }
            if( zBase < 0 ) {
                loc.z -= zBase;
                zBase = 0;
            } else if( zBase + zSize > 1024 ) {
                loc.z -= (zBase + zSize - 1024);
                zBase = 1024 - zSize;
            }


            // Use the average terrain elevation under the building's footprint
            int total = 0;
            int samples = 0;
            for( int x = 0; x < xSize; x++ ) {
                for( int z = 0; z < zSize; z++ ) {
                    if( xBase + x < 0 || xBase + x > 1023 )
                        continue;
                    if( zBase + z < 0 || zBase + z > 1023 )
                        continue;
                    total += terrain.getElevation(xBase + x, zBase + z);
                    samples++;
                }
            }
            loc.y = (int)Math.round((double)total / samples);
            loc.y -= factory.yOffset;
            inserts.addInsert(new BlockInsert(loc, blockDataId, carveFlags,
                                              xSize, ySize, zSize, factory.aboveGround,
                                              factory.groundLevel, -1L));
            // Only the chosen cell leaves the set, so later picks may land inside or beside an
            // earlier building's footprint.
            candidates.remove(pos);
        }
    }
}
