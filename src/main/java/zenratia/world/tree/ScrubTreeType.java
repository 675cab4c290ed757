/*
 * Grows a low bush in the tree tile system. createTree draws a height of 1 to 3 with a fixed
 * radius of 1, and insertTree then fills a 3x3 stack of cells from that height, using the same
 * random for its thinning. Every cell insertTree writes is typeShrub, which only initialize sets,
 * so initialize has to run before any tree is inserted.
 */
package zenratia.world.tree;

import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.tree.AbstractTreeType;
import com.simsilica.mworld.tile.tree.AtlasCell;
import com.simsilica.mworld.tile.tree.TileColumnCells;
import com.simsilica.mworld.tile.tree.Tree;
import com.simsilica.mworld.tile.tree.TreeTypeIndex;

import java.io.Serializable;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A low, ragged bush 1 to 3 cells high with no trunk: a solid center
 *  stem of shrub leaves, side cells that thin out toward the top and a
 *  3x3 footprint.
 */
public class ScrubTreeType extends AbstractTreeType implements Serializable {

    static Logger log = LoggerFactory.getLogger(ScrubTreeType.class);

    static final long serialVersionUID = 42;

    private int typeShrub;

    public ScrubTreeType( String name, AtlasCell atlasCell ) {
        super(name, atlasCell);
    }

    public void initialize( TreeTypeIndex treeTypes ) {
        int leaves2 = BlockTypeIndex.findType(new BlockName("leaves2", "leaf"));
        // The type is OR-ed with TREE_BITS, so every bush cell carries those bits on top of its
        // block type.
        typeShrub = BlockTypeIndex.findType(new BlockName("shrub", "leaf"), leaves2) | TREE_BITS;
    }

    @Override
    public Tree createTree( short x, short y, short z, TerrainImage terrain, Random rand ) {
        // nextInt(3) gives 0 to 2, so heights are 1, 2 or 3; radius 1 matches the one-cell reach
        // of insertTree.
        int height = rand.nextInt(3) + 1;
        return new Tree(x, y, z, (byte)height, (byte)1, this);
    }

    public boolean insertTree( Tree tree, TileColumnCells cells, Random rand ) {
        for( int i = 0; i < tree.height; i++ ) {
            int y = tree.y + i;
            cells.setCell(tree.x, y, tree.z, typeShrub);
            for( int xx = -1; xx <= 1; xx++ ) {
                for( int zz = -1; zz <= 1; zz++ ) {
                    if( xx == 0 && zz == 0 ) {
                        continue;
                    }
                    // Corners only on the bottom layer, sides less often higher up
                    boolean corner = xx != 0 && zz != 0;
                    // The || short-circuits, so no random is drawn for skipped upper corners;
                    // reordering the tests would shift the random sequence and the shapes. For
                    // height 3, nextInt(4) gives 0 to 3: layer 0 keeps all eight neighbours, layer
                    // 1 drops a side when the draw is 0 (1 in 4), and layer 2 drops it on 0 or 1
                    // (1 in 2).
                    if( (corner && i > 0) || rand.nextInt(tree.height + 1) < i ) {
                        continue;
                    }
                    cells.setCell(tree.x + xx, y, tree.z + zz, typeShrub);
                }
            }
        }
        // Always reports success; no cell is checked before it is overwritten.
        return true;
    }
}
