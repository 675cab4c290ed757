/*
 * Builds a tile manager by hand over the sineWaves(1) fractal, gives it a fractal image generator
 * and, for high resolution, morphology and tree loaders plus a tree generator, then fetches tile
 * 0,0. It checks elevations, terrain types and fluid at three known points, then generates columns
 * from that tile. Comparing apply with generateColumn shows that only apply adds the morphologies
 * and trees. The block and fluid indexes must be initialized first, because both block() and the
 * generators look up types by name.
 */
package zenratia.world;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.FluidName;
import com.simsilica.mblock.FluidTypeIndex;
import com.simsilica.mblock.FluidUtils;
import com.simsilica.mblock.io.BlockTypeData;
import com.simsilica.mblock.io.FluidTypeData;
import com.simsilica.mworld.CellGenType;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.*;
import com.simsilica.mworld.tile.morph.BoxFill;
import com.simsilica.mworld.tile.morph.MorphologyLayer;
import com.simsilica.mworld.tile.morph.MorphologyLayerDb;
import com.simsilica.mworld.tile.morph.MorphologyLayerProtocol;
import com.simsilica.mworld.tile.tree.Tree;
import com.simsilica.mworld.tile.tree.TreeLayer;
import com.simsilica.mworld.tile.tree.TreeLayerDb;
import com.simsilica.mworld.tile.tree.TreeLayerProtocol;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

public class TileGeneratorsTest {

    private static int block( String name ) {
        return BlockTypeIndex.findType(new BlockName(name, "cube"));
    }

    @Test
    public void fractalImagesThenColumnWithMorphologyAndTrees( @TempDir File root ) throws Exception {
        BlockTypeIndex.initialize(BlockTypeData.load("/blocks.bset"));
        FluidTypeIndex.initialize(FluidTypeData.load("/fluids.fset"));
        WorldFractal fractal = WorldFractalFactory.sineWaves(1);
        TileManager tiles = new TileManager(new TerrainImageDb(root));
        tiles.addTileFunction(new FractalTerrainImageGenerator(fractal));
        // The high resolution functions are given in this order: morphology loading, tree loading,
        // then tree generation.
        tiles.addTileFunction(Resolution.High, new MorphologyLayerDb(root, new MorphologyLayerProtocol()).getLoadFunction(),
                              new TreeLayerDb(root, new TreeLayerProtocol()).getLoadFunction(), new TreeGenerator(fractal));
        Tile tile = tiles.getTile(new TileId(0, 0), Resolution.High);

        // A peak above the tree line, a dry slope with foliage, a valley under the sea
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);
        // Sample points: at 128,128 the peak, at 100,100 a dry slope with dirt and the first
        // foliage level, and at 128,384 sand under water whose surface is at 128.
        assertEquals(512, terrain.getElevation(128, 128));
        assertEquals(-122, terrain.getType(128, 128));
        assertEquals(356, terrain.getElevation(100, 100));
        assertEquals(TerrainTypes.TYPE_DIRT | TerrainTypes.FOLIAGE1, terrain.getType(100, 100));
        assertEquals(FluidTypes.TYPE_NONE, fluid.getType(100, 100));
        assertEquals(-128, terrain.getElevation(128, 384));
        assertEquals(TerrainTypes.TYPE_SAND, terrain.getType(128, 384));
        assertEquals(128, fluid.getElevation(128, 384));
        assertEquals(FluidTypes.TYPE_WATER, fluid.getType(128, 384));

        TileColumnGenerator gen = new TileColumnGenerator(fractal, tiles);
        int water = FluidTypeIndex.findType(new FluidName("water"));
        // A column at the sea sample point, generated with everything that apply adds.
        ColumnData sea = gen.apply(ColumnId.fromWorld(128, 384));
        assertEquals(block("dirt"), sea.getCell(0, 0, 0));
        assertEquals(0, sea.getCell(0, 1, 0));
        // Fluid level 8 at y 126, level 6 at y 127, and no fluid at y 128, the fluid elevation
        // itself.
        assertEquals(FluidUtils.setLevel(water, 8), sea.getFluidData(126).getCell(0, 126 % 32, 0));
        assertEquals(FluidUtils.setLevel(water, 6), sea.getFluidData(127).getCell(0, 127 % 32, 0));
        assertEquals(0, sea.getFluidData(128).getCell(0, 0, 0));

        // A box of stone in the air over the first tree's column
        Tree tree = tile.get(TreeLayer.class).getTrees().get(0);
        ColumnId id = ColumnId.fromWorld(tree.x, tree.z);
        Vec3i o = id.getWorld(null);
        // The box is given in world cells from the column origin; the asserts below show both
        // corners are filled and x 3 is left empty.
        tile.get(MorphologyLayer.class).addMorphology(new BoxFill(o.add(1, 600, 1), o.add(2, 601, 2), block("stone")));
        ColumnData col = gen.apply(id);
        // generateColumn leaves out the morphologies and trees that apply adds: plain has no flora
        // at the tree base and no stone at y 600.
        ColumnData plain = gen.generateColumn(tile, id);
        int x = tree.x - o.x, z = tree.z - o.z;
        // Under the tree the ground is grass over stone, and apply keeps the grass.
        assertEquals(block("grass"), plain.getCell(x, tree.y - 1, z));
        assertEquals(block("stone"), plain.getCell(x, tree.y - 2, z));
        assertEquals(block("grass"), col.getCell(x, tree.y - 1, z));
        assertEquals(0, plain.getCell(x, tree.y, z));
        assertEquals(CellGenType.Flora.getBits(), CellGenType.getTypeBits(col.getCell(x, tree.y, z)));
        assertEquals(0, plain.getCell(1, 600, 1));
        assertEquals(block("stone"), col.getCell(1, 600, 1));
        assertEquals(block("stone"), col.getCell(2, 601, 2));
        assertEquals(0, col.getCell(3, 601, 2));
    }
}
