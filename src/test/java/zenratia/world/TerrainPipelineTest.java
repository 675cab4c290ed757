/*
 * Creates a world from seed 3 in a temporary directory, takes its spawn tile, closes it and loads
 * the same world again, so the tests can compare the freshly generated tile with the tile read
 * back after the restart. All tests share this static state, and two of them write world cells and
 * set them back to empty afterwards. The checks go from the tile's images and layers down to
 * column cells, fluid, light, trees, town inserts and the point cloud hooks.
 */
package zenratia.world;

import com.simsilica.mathd.*;
import com.simsilica.mblock.*;
import com.simsilica.mworld.*;
import com.simsilica.mworld.base.DefaultWorld;
import com.simsilica.mworld.tile.*;
import com.simsilica.mworld.tile.insert.*;
import com.simsilica.mworld.tile.morph.MorphologyLayer;
import com.simsilica.mworld.tile.pc.*;
import com.simsilica.mworld.tile.tree.*;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import zenratia.world.river.RiverSection;
import zenratia.world.town.TestBlockRegistry;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  The tile pipeline of a created, then reloaded world.  Seed 3 puts the spawn below the
 *  snow line, so its tile grows trees (seed 1's spawn tile lies above it and has none).
 */
public class TerrainPipelineTest {

    /**
     * Bit patterns compared against CellGenType.getTypeBits of a raw cell, to tell generated
     * terrain cells from flora cells.
     */
    static final int TERRAIN = CellGenType.Terrain.getBits();
    static final int FLORA = CellGenType.Flora.getBits();

    @TempDir
    static Path dir;

    static WorldManager wm;
    /**
     * generated comes from the first manager and is still read after that manager is closed; tile
     * is the same tile id from the reloaded manager.
     */
    static Tile generated, tile;
    /**
     * Copy of the loaded terrain elevations, taken before any test can change the live image
     * (hooksRefreshImagesStatesAndPoints raises one elevation).
     */
    static short[] loadedElevations;
    /**
     * Read from the first world and reused by spawnTile for both managers, so both give the same
     * tile id.
     */
    static Vec3d spawn;

    @BeforeAll
    static void createWorld() throws Exception {
        WorldLibrary library = new WorldLibrary(dir.toFile());
        WorldManager created = WorldManager.createWorld(library.createWorldInfo("Test", 3));
        spawn = created.getInfo().getSpawnPoint();
        // The tile is fetched while the first manager is open; the reloaded manager must then
        // supply its layers from storage, which layersLoadFromTileDbAfterRestart checks through
        // their load versions.
        generated = spawnTile(created);
        created.close();

        wm = WorldManager.loadWorld(library.loadWorldInfo("Test.world"));
        tile = spawnTile(wm);
        // Cloned because later tests change this image's elevations in place; JUnit's default
        // method order is not declaration order, so the copy keeps the comparison independent of
        // which test runs first.
        loadedElevations = image(tile, TerrainImageType.Terrain).getElevations().clone();
    }

    @AfterAll
    static void close() {
        wm.close();
    }

    /**
     * Reads a private field by reflection; getDeclaredField only searches o's own runtime class,
     * not its superclasses, and the unchecked cast means a wrong T fails with ClassCastException
     * where the result is used.
     */
    @SuppressWarnings("unchecked")
    static <T> T field( Object o, String name ) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T)f.get(o);
    }

    static Tile spawnTile( WorldManager m ) throws Exception {
        TileManager tiles = field(m, "tileManager");
        // Only x and z of the spawn choose the tile; y plays no part.
        return tiles.getTile(TileId.fromWorld(spawn.x, spawn.z), Resolution.High);
    }

    static TerrainImage image( Tile t, TerrainImageType type ) {
        return t.get(type, TerrainImage.class);
    }

    static String base( int raw ) {
        // Maps a raw cell to the first part of its block name, for example "dirt" for a cell of
        // BlockName("dirt", "cube").
        return BlockTypeIndex.getTypes()[MaskUtils.getType(raw)].getName().getBase();
    }

    /** True when a building or a tree of the tile stands at tile-local x/z. */
    static boolean covered( int x, int z ) {
        Vec3i o = tile.getTileId().getWorld(null);
        for( BlockInsert b : tile.get(InsertLayer.class).getInserts() ) {
            // Insert locations are in world cells, so they are moved into tile-local coordinates
            // before the footprint test.
            Vec3i l = b.getLocation().subtract(o);
            // The footprint is half open: an insert at local x 10 with size 8 covers x 10 to 17.
            if( x >= l.x && z >= l.z && x < l.x + b.getSizeX() && z < l.z + b.getSizeZ() ) {
                return true;
            }
        }
        // A tree covers a square around its trunk with inclusive edges: radius 2 at x 5 covers x 3
        // to 7.
        return tile.get(TreeLayer.class).getTrees().stream()
                   .anyMatch(t -> Math.abs(x - t.x) <= t.radius && Math.abs(z - t.z) <= t.radius);
    }

    /** The tile's river sections, inserts and trees as text. */
    static List<String> layers( Tile t ) {
        List<String> result = new ArrayList<>();
        for( Object o : t.get(MorphologyLayer.class).getMorphologies() ) {
            // Every morphology is cast to RiverSection; tilesGenerateImagesRiversInsertsAndTrees
            // asserts that this holds for the generated tile.
            RiverSection r = (RiverSection)o;
            result.add(r.getStart() + ">" + r.getEnd() + " " + r.getDepth() + "/" + r.getInfluence() + "/" + r.getRadius());
        }
        // Inserts and trees are compared through their toString, so these texts must carry every
        // value that should survive the reload.
        t.get(InsertLayer.class).getInserts().forEach(b -> result.add(b.toString()));
        t.get(TreeLayer.class).getTrees().forEach(tree -> result.add(tree.toString()));
        return result;
    }

    @Test
    void tilesGenerateImagesRiversInsertsAndTrees() {
        TerrainImage terrain = image(generated, TerrainImageType.Terrain);
        TerrainImage fluid = image(generated, TerrainImageType.Fluid);
        // 1024 cells on a side; columnsHoldGroundWaterAndLight relies on this when it splits a
        // flat image index into x and z.
        assertEquals(1024, terrain.getSize());
        // A load version of -1 marks an image that was generated here and not read from storage.
        assertEquals(-1, terrain.getVersion().getLoadVersion());
        List<?> morphs = generated.get(MorphologyLayer.class).getMorphologies();
        assertFalse(morphs.isEmpty());
        assertTrue(morphs.stream().allMatch(m -> m instanceof RiverSection));
        assertFalse(generated.get(InsertLayer.class).getInserts().isEmpty());

        // The rivers carved beds under water before the trees were placed: none stands in it
        int i = 0;
        // Finds the first index, in flat image order, where the ground lies below the fluid
        // surface; there is no bound, so a tile without such a cell fails with an index exception.
        while( terrain.getElevations()[i] >= fluid.getElevations()[i] ) {
            i++;
        }
        assertEquals(FluidTypes.TYPE_WATER, fluid.getTypes()[i]);
        List<Tree> trees = generated.get(TreeLayer.class).getTrees();
        assertFalse(trees.isEmpty());
        // Each tree's base height is at or above the fluid surface at its x/z.
        assertTrue(trees.stream().allMatch(t -> t.y >= fluid.getElevation(t.x, t.z)));
    }

    @Test
    void layersLoadFromTileDbAfterRestart() {
        // A load version of 0 or more marks data read from storage.
        assertTrue(image(tile, TerrainImageType.Terrain).getVersion().getLoadVersion() >= 0);
        assertArrayEquals(image(generated, TerrainImageType.Terrain).getElevations(), loadedElevations);
        // Loaded, then left as they were by the generators
        for( DataVersion v : new DataVersion[] { tile.get(MorphologyLayer.class).getVersion(),
                                                 tile.get(InsertLayer.class).getVersion(),
                                                 tile.get(TreeLayer.class).getVersion() } ) {
            assertTrue(v.getLoadVersion() >= 0);
            // A version still equal to its load version means no generator changed the layer after
            // it was loaded.
            assertEquals(v.getLoadVersion(), v.getVersion());
        }
        // Order matters here: rivers, then inserts, then trees, each in the order its layer
        // returns them.
        assertIterableEquals(layers(generated), layers(tile));
    }

    @Test
    void columnsHoldGroundWaterAndLight() {
        DefaultWorld world = (DefaultWorld)wm.getWorld();
        World phys = wm.getPhysicalWorld();
        TerrainImage terrain = image(tile, TerrainImageType.Terrain);
        TerrainImage fluid = image(tile, TerrainImageType.Fluid);
        Vec3i o = tile.getTileId().getWorld(null);

        // Next to the spawn tower: ground up to the elevation, topped as the terrain type says
        ColumnData col = world.getColumn(ColumnId.fromWorld(spawn));
        // The column's origin in tile-local cells, so column-local x/z can index the tile images.
        Vec3i c = col.getColumnId().getWorld(null).subtract(o);
        int x = -1, z = -1;
        // Walks all 32 by 32 cells of the column, i % 32 as x and i / 32 as z; x and z keep the
        // last cell that no building or tree covers, and the light checks below use that cell.
        for( int i = 0; i < 32 * 32; i++ ) {
            int tx = c.x + i % 32, tz = c.z + i / 32, e = terrain.getElevation(tx, tz), type = terrain.getType(tx, tz);
            if( covered(tx, tz) ) {
                continue;
            }
            x = i % 32;
            z = i / 32;
            // Expected top block: frozen gives snow; foliage on ground not below the fluid gives
            // grass; a base type below 2 gives sand when the low bit is clear and dirt when it is
            // set; anything else gives stone.
            String top = TerrainTypes.isFrozen(type) ? "snow"
                       : TerrainTypes.getFoliageLevel(type) > 0 && e >= fluid.getElevation(tx, tz) ? "grass"
                       : TerrainTypes.getBaseType(type) < 2 ? (type & 1) == 0 ? "sand" : "dirt" : "stone";
            // e - 1 is the top ground cell and e the first empty one above it; four cells down is
            // stone with no light, while the first empty cell has light 15.
            assertEquals(top, base(col.getCell(x, e - 1, z)));
            assertEquals(TERRAIN, CellGenType.getTypeBits(col.getCell(x, e - 1, z)));
            assertEquals("stone", base(col.getCell(x, e - 4, z)));
            assertEquals(0, col.getCell(x, e, z));
            assertEquals(15, col.getLight(x, e, z));
            assertEquals(0, col.getLight(x, e - 4, z));
        }
        assertTrue(x >= 0);

        // Water from the ground up to the fluid level where the ground is lower
        int water = FluidTypeIndex.findType(new FluidName("water"), -1);
        int i = 0;
        while( terrain.getElevations()[i] >= fluid.getElevations()[i] ) {
            i++;
        }
        // The flat index i splits into world x o.x + i % 1024 and z o.z + i / 1024 for the column
        // lookup.
        ColumnData wet = world.getColumn(ColumnId.fromWorld(o.x + i % 1024, o.z + i / 1024));
        int top = fluid.getElevations()[i];
        for( int y = terrain.getElevations()[i]; y <= top; y++ ) {
            // The fluid section holding y is indexed with 32-cell local coordinates; i % 32 is the
            // column-local x because 1024 is a multiple of 32.
            int f = wet.getFluidData(y).getCell(i % 32, y % 32, (i / 1024) % 32);
            // Example: ground at 100 and fluid surface at 103 give water with a level above zero
            // at y 100, 101 and 102, and nothing at 103.
            assertEquals(y < top ? water : 0, FluidUtils.getType(f), "y:" + y);
            assertEquals(y < top, FluidUtils.getLevel(f) > 0);
        }

        // Cells by world position, the same in both worlds; the light follows on request
        int e = terrain.getElevation(c.x + x, c.z + z);
        // Three cells above the ground of the uncovered cell chosen by the loop above.
        Vec3d p = new Vec3d(o.x + c.x + x, e + 3, o.z + c.z + z);
        int stone = BlockTypeIndex.findType(new BlockName("stone", "cube"), -1);
        world.setWorldCell(p, stone);
        // A cell written through one world is read back through the other at the same position.
        assertEquals(stone, phys.getWorldCell(p));
        // Setting a cell does not update light by itself: the cell below still has light 15 until
        // recalculateLighting runs.
        assertEquals(15, col.getLight(x, e + 2, z));
        world.recalculateLighting(col.getColumnId());
        assertEquals(0, col.getLight(x, e + 3, z));
        // After the recalculation the block itself has light 0 and the cell below it 14, one less
        // than the open sky's 15.
        assertEquals(14, col.getLight(x, e + 2, z));
        phys.setWorldCell(p, 0);
        assertEquals(0, world.getWorldCell(p));
        world.recalculateLighting(col.getColumnId());
        assertEquals(15, col.getLight(x, e + 2, z));
        // Below y 0 the world reads as empty, while setting a cell at y 672 is rejected with
        // IllegalArgumentException.
        assertEquals(0, phys.getWorldCell(new Vec3d(p.x, -1, p.z)));
        assertThrows(IllegalArgumentException.class, () -> phys.setWorldCell(new Vec3d(p.x, 672, p.z), stone));
    }

    @Test
    void treesResolveBlocksShadeTheImageAndFillColumns() {
        // Every registered type writes resolved, flora tagged blocks
        Random rand = new Random(1);
        for( TreeType type : TreeTypeIndex.getInstance().getTypes() ) {
            ColumnData col = new ColumnData(new ColumnId(0, 0), 2);
            Tree t = type.createTree((short)16, (short)4, (short)16, null, rand);
            assertTrue(type.insertTree(t, new TileColumnCells(col), rand));
            assertEquals(FLORA, CellGenType.getTypeBits(col.getCell(16, 4, 16)));
            // Walks all 32 * 32 * 64 cells: i % 32 is x, (i / 32) % 32 is z and i / 1024 is y,
            // from 0 to 63.
            for( int i = 0; i < 32 * 32 * 64; i++ ) {
                int raw = col.getCell(i % 32, i / 1024, (i / 32) % 32);
                // Each cell is either empty or has a type index above 1 and the flora bits; the
                // tree type's name is the failure message.
                assertTrue(raw == 0 || MaskUtils.getType(raw) > 1 && CellGenType.getTypeBits(raw) == FLORA, type.getName());
            }
        }

        // The spawn tile's trees shade its image and stand in the world
        Vec3i o = tile.getTileId().getWorld(null);
        int found = 0;
        for( Tree t : tile.get(TreeLayer.class).getTrees() ) {
            // Every tree of the spawn tile has a negative light value in the terrain image at its
            // x/z.
            assertTrue(image(tile, TerrainImageType.Terrain).getLight(t.x, t.z) < 0);
            // Only trees in the spawn's column are looked up in the world; found counts them and
            // must end above zero.
            if( ColumnId.fromWorld(o.x + t.x, o.z + t.z).equals(ColumnId.fromWorld(spawn)) ) {
                int raw = wm.getWorld().getWorldCell(new Vec3d(o.x + t.x, t.y, o.z + t.z));
                assertEquals(FLORA, CellGenType.getTypeBits(raw), t.toString());
                found++;
            }
        }
        assertTrue(found > 0);
    }

    @Test
    void townsPlaceTheRegistryBuildingsAndTheSpawnTower() {
        TestBlockRegistry registry = new TestBlockRegistry();
        assertEquals(13 * 8 + 1, registry.size());
        List<BlockDataId> temple = registry.find("roman-temple2.blocks");
        // The temple file gives ids whose cell arrays all differ, eight of them in total.
        assertEquals(8, temple.stream().map(id -> registry.apply(id).getCells()).distinct().count());
        CellArray cells = registry.apply(temple.get(0)).getCells();
        CellArray turned = registry.apply(temple.get(1)).getCells();
        // The second id's cells have the first one's x size as their z size.
        assertEquals(cells.getSizeX(), turned.getSizeZ());

        // Stored inserts name the same buildings; the spawn tower stands around the spawn point
        BlockDataId towerId = registry.findFirst("spawn-tower.blocks");
        BlockInsert tower = null;
        for( BlockInsert b : tile.get(InsertLayer.class).getInserts() ) {
            assertEquals(b.getSizeX(), registry.apply(b.getBlockDataId()).getCells().getSizeX());
            // The last insert with the tower's id wins; if none has it, tower stays null and the
            // next line fails with a NullPointerException.
            tower = b.getBlockDataId().equals(towerId) ? b : tower;
        }
        // The tower's corner is 4 cells below the spawn in x and z, with the spawn truncated to
        // int.
        assertEquals((int)spawn.x - 4, tower.getLocation().x);
        assertEquals((int)spawn.z - 4, tower.getLocation().z);
        CellArray t = registry.apply(towerId).getCells();
        for( int i = 0; i < t.getSizeX() * t.getSizeY() * t.getSizeZ(); i++ ) {
            // Splits the flat index with x varying fastest, then y, then z.
            int x = i % t.getSizeX(), y = i / t.getSizeX() % t.getSizeY(), z = i / (t.getSizeX() * t.getSizeY());
            Vec3d p = tower.getLocation().add(x, y, z).toVec3d();
            int raw = wm.getWorld().getWorldCell(p);
            // Non-empty template cells must appear unchanged in the world; empty ones at or above
            // the insert's ground level must not hold terrain cells, and below it anything may be
            // there.
            if( t.getCell(x, y, z) != 0 ) {
                assertEquals(t.getCell(x, y, z), raw, p.toString());
            } else if( y >= tower.getGroundLevel() ) {
                assertNotEquals(TERRAIN, CellGenType.getTypeBits(raw), p.toString());
            }
        }
    }

    @Test
    void hooksRefreshImagesStatesAndPoints() throws Exception {
        DefaultWorld world = (DefaultWorld)wm.getWorld();
        // DefaultWorld has no getter for its point cloud manager, so the private field is read
        // directly.
        PointCloudManager points = field(world, "pointCloudManager");
        ColumnId id = ColumnId.fromWorld(spawn);
        ColumnData col = world.getColumn(id);

        // initializeStates marked the inserts' columns when the tile's first column loaded
        ColumnStates states = points.getColumnStates(tile.getTileId());
        assertEquals(tile.get(InsertLayer.class).getActiveBinIds(), states.getDirtyIds());

        // PointTypeMapping: the tower's wooden top shows brown (8), bare terrain shows nothing
        int sx = Math.floorMod((int)spawn.x, 32), sz = Math.floorMod((int)spawn.z, 32);
        assertEquals("wood", base(col.getCell(sx, points.getPointElevation(id, sx, sz), sz)));
        assertEquals(0, points.getPoint(id, sx, sz).getType().getId());
        assertEquals(8, points.getPoint(id, sx, sz).getValue());

        // A ground block set above the surface refreshes the image through imageTypeFunction
        Vec3i c = id.getWorld(null);
        Vec3i local = id.getTileLocal(null);
        int x = 0;
        // Finds the first uncovered cell along the column's first row (column-local z 0); there is
        // no bound, so a fully covered row fails with an exception.
        while( covered(local.x + x, local.z) ) {
            x++;
        }
        TerrainImage terrain = image(tile, TerrainImageType.Terrain);
        int e = terrain.getElevation(local.x + x, local.z);
        Vec3d p = new Vec3d(c.x + x, e + 5, c.z);
        // The dirt block is ORed with the terrain bits so that it counts as generated ground.
        world.setWorldCell(p, BlockTypeIndex.findType(new BlockName("dirt", "cube"), -1) | TERRAIN);
        // The elevation becomes one above the new top cell at e + 5, and the type at that x/z
        // becomes 1.
        assertEquals(e + 6, terrain.getElevation(local.x + x, local.z));
        assertEquals(1, terrain.getType(local.x + x, local.z));
        assertTrue(states.isDirty(id.getTileLocalIndexId()));
        // The changed column is marked dirty, and its point at this x, z 0 reads as null.
        assertNull(points.getPoint(id, x, 0));
        // Only the cell is set back; the image keeps the raised elevation, which is why
        // createWorld copied the loaded elevations.
        world.setWorldCell(p, 0);
    }
}
