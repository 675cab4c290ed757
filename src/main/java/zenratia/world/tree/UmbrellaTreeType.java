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
 *  A tall bare trunk under a wide, flat canopy: a full disc of radius 3
 *  at the trunk's top and a disc of radius 2 above it.  The footprint is
 *  the canopy's radius 3 disc.
 */
public class UmbrellaTreeType extends AbstractTreeType implements Serializable {

    static Logger log = LoggerFactory.getLogger(UmbrellaTreeType.class);

    static final long serialVersionUID = 42;

    private int typeTrunk;
    private int typeLeaves;

    public UmbrellaTreeType( String name, AtlasCell atlasCell ) {
        super(name, atlasCell);
    }

    public void initialize( TreeTypeIndex treeTypes ) {
        typeLeaves = BlockTypeIndex.findType(new BlockName("leaves", "leaf")) | TREE_BITS;
        typeTrunk = BlockTypeIndex.findType(new BlockName("trunk", "vcyl")) | TREE_BITS;
    }

    @Override
    public Tree createTree( short x, short y, short z, TerrainImage terrain, Random rand ) {
        // Stored heights 7 to 10: the trunk and the two canopy layers
        int height = rand.nextInt(4) + 7;
        // insertTree uses radius - 1 for the cap, so this fixed 3 also sets the cap's radius to 2.
        return new Tree(x, y, z, (byte)height, (byte)3, this);
    }

    @Override
    protected boolean inFootprint( Tree tree, int dx, int dz ) {
        return PineTreeType.inDisc(dx, dz, tree.radius);
    }

    public boolean insertTree( Tree tree, TileColumnCells cells, Random rand ) {
        int x = tree.x;
        int z = tree.z;
        // With y = 10 and height 7, top is 16: the trunk fills 10 to 14, the wide layer is at 15
        // and the cap at 16.
        int top = tree.y + tree.height - 1;
        // The trunk stops two below top, leaving top - 1 and top for the canopy.
        for( int y = tree.y; y < top - 1; y++ ) {
            cells.setCell(x, y, z, typeTrunk);
        }
        // Lower, wide layer then the narrower cap
        for( int layer = 0; layer < 2; layer++ ) {
            int r = tree.radius - layer;
            for( int xx = -r; xx <= r; xx++ ) {
                for( int zz = -r; zz <= r; zz++ ) {
                    // Unlike the pine's crown, the center cell is included, so leaves sit directly
                    // over the trunk's last cell.
                    if( PineTreeType.inDisc(xx, zz, r) ) {
                        cells.setCell(x + xx, top - 1 + layer, z + zz, typeLeaves);
                    }
                }
            }
        }
        return true;
    }
}
