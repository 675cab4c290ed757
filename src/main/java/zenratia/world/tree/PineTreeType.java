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
 *  A cone shaped conifer: a bare trunk of minTrunk + 0..trunkRange cells
 *  under a crown of minCrown + 0..crownRange cells that narrows in tiers
 *  to a single tip.  The crown radius (1 to 3) grows with the crown height
 *  and the footprint is the round disc of the lowest crown layer.
 */
public class PineTreeType extends AbstractTreeType implements Serializable {

    static Logger log = LoggerFactory.getLogger(PineTreeType.class);

    static final long serialVersionUID = 42;

    private int minTrunk;
    private int trunkRange;
    private int minCrown;
    private int crownRange;

    protected int typeTrunk1;
    protected int typeTrunk2;
    protected int typeNeedles;
    protected int typeLeaves2;

    public PineTreeType( String name, AtlasCell atlasCell ) {
        // Defaults give a trunk of 2 to 5 and a crown of 6 to 11.
        this(name, atlasCell, 2, 3, 6, 5);
    }

    public PineTreeType( String name, AtlasCell atlasCell, int minTrunk, int trunkRange, int minCrown, int crownRange ) {
        super(name, atlasCell);
        this.minTrunk = minTrunk;
        this.trunkRange = trunkRange;
        this.minCrown = minCrown;
        this.crownRange = crownRange;
    }

    public void initialize( TreeTypeIndex treeTypes ) {
        // Until this runs, every block type field is 0.
        int leaves = BlockTypeIndex.findType(new BlockName("leaves", "leaf"));
        typeLeaves2 = BlockTypeIndex.findType(new BlockName("leaves2", "leaf"), leaves) | TREE_BITS;
        typeNeedles = BlockTypeIndex.findType(new BlockName("pine", "leaf"), leaves) | TREE_BITS;
        typeTrunk1 = BlockTypeIndex.findType(new BlockName("trunk", "vcyl")) | TREE_BITS;
        typeTrunk2 = BlockTypeIndex.findType(new BlockName("trunk", "vcyl25")) | TREE_BITS;
    }

    @Override
    public Tree createTree( short x, short y, short z, TerrainImage terrain, Random rand ) {
        // A crown of 6 to 8 gives radius 2 and 9 to 11 gives 3; anything under 6 gives 1.
        int crown = minCrown + rand.nextInt(crownRange + 1);
        // Only the sum is kept in the Tree, and the byte cast needs it within 127. insertTree
        // draws its own trunk/crown split.
        int height = minTrunk + rand.nextInt(trunkRange + 1) + crown;
        int radius = Math.max(1, Math.min(3, crown / 3));
        return new Tree(x, y, z, (byte)height, (byte)radius, this);
    }

    @Override
    protected boolean inFootprint( Tree tree, int dx, int dz ) {
        return inDisc(dx, dz, tree.radius);
    }

    /**
     *  Round disc test: radius 1 is the full 3x3, radius 2 is 5x5 without
     *  corners and radius 3 drops the cells past (2, 2).
     */
    protected static boolean inDisc( int dx, int dz, int radius ) {
        return dx * dx + dz * dz <= radius * radius + radius;
    }

    /**
     *  Radius of crown layer i counted down from the tip (0) to the
     *  lowest layer (crown - 1).  Every other layer pulls in by one
     *  to give the tiered look.
     */
    protected int layerRadius( int i, int crown, int radius ) {
        // With crown 8 and radius 2, layers 1 to 4 get 1. Layer 5 rounds to 2 and pulls in to 1,
        // layer 6 is 2, and layer 7 rounds to 2 and pulls in to 1. A small ratio can round to 0,
        // which leaves that layer empty.
        int r = (int)Math.round((i + 1) * (double)radius / crown);
        // The r > 1 test keeps a pulled-in layer at radius 1 or more.
        if( i % 2 == 1 && r > 1 ) {
            r--;
        }
        return r;
    }

    /**
     *  Block for a crown cell; outer is true on the layer's rim.
     */
    protected int crownType( boolean outer, Random rand ) {
        return typeNeedles;
    }

    public boolean insertTree( Tree tree, TileColumnCells cells, Random rand ) {
        // The trunk/crown split is drawn from the per-tree random so every
        // column the tree reaches sees the same shape.
        int trunk = Math.max(0, Math.min(minTrunk + rand.nextInt(trunkRange + 1), tree.height - 2));
        int crown = tree.height - trunk;
        int top = tree.y + tree.height - 1;
        int x = tree.x;
        int z = tree.z;

        // Trees under 8 cells get the vcyl25 trunk block.
        int typeTrunk = tree.height < 8 ? typeTrunk2 : typeTrunk1;
        // The trunk runs through the crown up to just under the tip. The crown loops skip the
        // center cell, so it stays trunk.
        for( int y = tree.y; y < top; y++ ) {
            cells.setCell(x, y, z, typeTrunk);
        }
        // The tip is drawn as an inner cell, so it is never an ornament.
        cells.setCell(x, top, z, crownType(false, rand));

        // Layer i sits i cells below the tip; layer 0 is the tip itself.
        for( int i = 1; i < crown; i++ ) {
            int r = layerRadius(i, crown, tree.radius);
            int y = top - i;
            for( int xx = -r; xx <= r; xx++ ) {
                for( int zz = -r; zz <= r; zz++ ) {
                    if( (xx == 0 && zz == 0) || !inDisc(xx, zz, r) ) {
                        continue;
                    }
                    // A cell is on the rim when one more step outward in x or in z leaves the
                    // disc.
                    boolean outer = !inDisc(Math.abs(xx) + 1, zz, r) || !inDisc(xx, Math.abs(zz) + 1, r);
                    cells.setCell(x + xx, y, z + zz, crownType(outer, rand));
                }
            }
        }
        return true;
    }
}
