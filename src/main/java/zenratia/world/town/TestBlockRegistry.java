/*
 * Loads building models from .blocks resources under /Models/ at construction and serves them as
 * BlockData keyed by sequential BlockDataId, so world code can resolve ids through apply. Each
 * test building is stored in eight orientations (as loaded, three rotations, two mirrors and two
 * rotate-then-mirror variants), all grouped under its file name. The spawn tower is stored only as
 * loaded. Callers pick a BuildingFactory at random or as the spawn tower, turn its name into an id
 * with find, findFirst or getRandomOrientation, then fetch the cells with apply. A file that fails
 * to read is logged and skipped, leaving its name with no ids.
 */
package zenratia.world.town;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.CellUtils;
import com.simsilica.mblock.io.BlockObject;
import com.simsilica.mblock.io.BlocksFileFormat;
import com.simsilica.mworld.BlockData;
import com.simsilica.mworld.BlockDataId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Simple registry for some test buildings.
 *
 */
public class TestBlockRegistry implements Function<BlockDataId,BlockData> {

    static Logger log = LoggerFactory.getLogger(TestBlockRegistry.class);

    /**
     * getRandomBuilding picks from these with equal chance. The numeric arguments become
     * groundLevel and yOffset; the single-number form uses that value for both.
     */
    private static BuildingFactory[] testBuildings = {
        new BuildingFactory("ruined-altar2.blocks", 2, 2, true),
        new BuildingFactory("tower2.blocks", 1, true),
        new BuildingFactory("dungeon-stairs.blocks", 10, 9, true),
        new BuildingFactory("test-bldg1.blocks", 1, true),
        new BuildingFactory("test-bldg2.blocks", 1, true),
        new BuildingFactory("test-bldg3.blocks", 1, true),
        new BuildingFactory("test-bldg4.blocks", 1, true),
        new BuildingFactory("test-bldg5.blocks", 1, true),
        new BuildingFactory("test-bldg6.blocks", 1, true),
        new BuildingFactory("test-bldg7.blocks", 1, true),
        new BuildingFactory("tall-dungeon.blocks", 12, 12, true),
        new BuildingFactory("roman-temple2.blocks", 1, true),
        new BuildingFactory("test-bldg8-b.blocks", 2, true),
    };

    /**
     * getSpawnTower returns element 0, so the spawn tower must stay first here.
     */
    private static BuildingFactory[] other = {
        new BuildingFactory("spawn-tower.blocks", 1, true),
    };

    private Map<BlockDataId,BlockData> index = new HashMap<>();
    /**
     * The ListMultimap keeps each name's ids in insertion order, so the first id is the unrotated
     * model. get on an unknown name gives an empty list rather than null.
     */
    private ListMultimap<String,BlockDataId> nameIndex = MultimapBuilder.hashKeys().arrayListValues().build();
    private Map<String,BuildingFactory> factoryIndex = new HashMap<>();

    public TestBlockRegistry() {
        for( BuildingFactory factory : testBuildings ) {
            try {
                BlockObject bo = BlocksFileFormat.readBlocks("/Models/" + factory.name, true);
                BlockData blocks = new BlockData(bo.cells, null, new Vec3i[0]);

                addAllOrientations(factory.name, blocks);
                // Reached only after a successful read, so factoryIndex holds just the names whose
                // files loaded.
                factoryIndex.put(factory.name, factory);
            } catch( Exception e ) {
                log.error("Error reading blocks:" + factory.name, e);
            }
        }

        for( BuildingFactory factory : other ) {
            try {
                BlockObject bo = BlocksFileFormat.readBlocks("/Models/" + factory.name, true);
                BlockData blocks = new BlockData(bo.cells, null, new Vec3i[0]);

                nameIndex.put(factory.name, add(blocks));
                factoryIndex.put(factory.name, factory);
            } catch( Exception e ) {
                log.error("Error reading blocks:" + factory.name, e);
            }
        }

    }

    public BuildingFactory getSpawnTower() {
        return other[0];
    }

    public BuildingFactory getRandomBuilding( Random rand ) {
        int i = rand.nextInt(testBuildings.length);
        return testBuildings[i];
    }

    public BlockDataId getRandomOrientation( BuildingFactory factory, Random rand ) {
        return getRandomOrientation(factory.name, rand);
    }

    public BlockDataId getRandomOrientation( String name, Random rand ) {
        List<BlockDataId> list = find(name);
        // Thrown for an unknown name or for a file that failed to load at construction.
        if( list.isEmpty() )
            throw new IllegalArgumentException("No orientations mapped for:" + name);
        int i = rand.nextInt(list.size());
        return list.get(i);
    }

    public BlockDataId findFirst( String name ) {
        List<BlockDataId> values = nameIndex.get(name);
        if( values.isEmpty() )
            return null;
        return values.get(0);
    }

    /**
     * Returns the multimap's live view of the name's ids, which is empty for unknown names.
     */
    public List<BlockDataId> find( String name ) {
        return nameIndex.get(name);
    }

    public int size() {
        return index.size();
    }

    @Override
    public BlockData apply( BlockDataId id ) {
        return index.get(id);
    }

    /**
     * Every variant is derived from the loaded cells rather than from the previous variant; the
     * last two apply a quarter turn first. One building's eight ids are consecutive: the first
     * building loaded gets 0 to 7, and the next gets 8 to 15.
     */
    protected void addAllOrientations( String name, BlockData blocks ) {
        nameIndex.put(name, add(blocks));

        CellArray cells = blocks.getCells();
        CellArray xformed = null;

        // Rotations
        xformed = CellUtils.rotate(cells, 1);
        nameIndex.put(name, add(new BlockData(xformed, null, new Vec3i[0])));
        xformed = CellUtils.rotate(cells, 2);
        nameIndex.put(name, add(new BlockData(xformed, null, new Vec3i[0])));
        xformed = CellUtils.rotate(cells, 3);
        nameIndex.put(name, add(new BlockData(xformed, null, new Vec3i[0])));

        // Mirrors
        xformed = CellUtils.mirrorX(cells);
        nameIndex.put(name, add(new BlockData(xformed, null, new Vec3i[0])));
        xformed = CellUtils.mirrorZ(cells);
        nameIndex.put(name, add(new BlockData(xformed, null, new Vec3i[0])));

        // One rotation and one mirror
        xformed = CellUtils.rotate(cells, 1);
        xformed = CellUtils.mirrorX(xformed);
        nameIndex.put(name, add(new BlockData(xformed, null, new Vec3i[0])));
        xformed = CellUtils.rotate(cells, 1);
        xformed = CellUtils.mirrorZ(xformed);
        nameIndex.put(name, add(new BlockData(xformed, null, new Vec3i[0])));

    }

    /**
     * Each id equals the map size at insertion, so ids run 0, 1, 2 and so on without gaps while
     * nothing is removed; apply returns null for an id never issued.
     */
    public BlockDataId add( BlockData blocks ) {
        BlockDataId id = new BlockDataId(index.size());
        index.put(id, blocks);
        return id;
    }

    /**
     * The tile function subtracts yOffset from the average terrain height under the model's
     * footprint, and passes groundLevel and aboveGround to BlockInsert unchanged.
     */
    public static class BuildingFactory {
        String name;
        int groundLevel;
        int yOffset;
        boolean aboveGround;

        public BuildingFactory( String name, int groundLevel, boolean aboveGround ) {
            this(name, groundLevel, groundLevel, aboveGround);
        }

        public BuildingFactory( String name, int groundLevel, int yOffset, boolean aboveGround ) {
            this.name = name;
            this.groundLevel = groundLevel;
            this.yOffset = yOffset;
            this.aboveGround = aboveGround;
        }
    }

}
