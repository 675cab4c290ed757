/*
 * Defines a tree type that picks a random size and builds it from trunk and leaf blocks in a tile
 * column. initialize must run before insertTree, because it looks up the four block type ids that
 * insertTree writes, each OR'd with TREE_BITS. createTree stores a height one greater than the
 * height actually built. That stored height chooses the atlas cell, whether markTree claims a wide
 * footprint, and which trunk and leaf variants are used. The TerrainImage overload of insertTree
 * writes light values over the same footprint shape that markTree claims.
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

public class SimpleTreeType extends AbstractTreeType implements Serializable {

    static Logger log = LoggerFactory.getLogger(SimpleTreeType.class);
    
    static final long serialVersionUID = 42;
    
    private int typeTrunk1;
    private int typeTrunk2;
    private int typeLeaves1;
    private int typeLeaves2;
    private AtlasCell altCell;

    public SimpleTreeType( String name, AtlasCell atlasCell ) {
        super(name, atlasCell);
        // The alternate cell is the index right after the base cell, in the same atlas; taller
        // trees use it.
        this.altCell = new AtlasCell(atlasCell.getAtlasName(), atlasCell.getIndex() + 1);
    }

    public void initialize( TreeTypeIndex treeTypes ) {
        typeLeaves1 = BlockTypeIndex.findType(new BlockName("leaves", "leaf")) | TREE_BITS;
        typeLeaves2 = BlockTypeIndex.findType(new BlockName("leaves2", "leaf")) | TREE_BITS;

        typeTrunk1 = BlockTypeIndex.findType(new BlockName("trunk", "vcyl")) | TREE_BITS;
        typeTrunk2 = BlockTypeIndex.findType(new BlockName("trunk", "vcyl25")) | TREE_BITS;
    }

    @Override
    public AtlasCell getAtlasCell( Tree tree ) {
        // createTree stores heights of 5 to 8, so of those only height 5 keeps the base cell.
        if( tree.height < 6 ) {
            return super.getAtlasCell(tree);
        }
        return altCell;
    }

    @Override
    public Tree createTree( short x, short y, short z, TerrainImage terrain, Random rand ) {
        // nextInt(4) + 4 gives 4 to 7, and the extra one stores 5 to 8; insertTree takes that one
        // back off.
        int height = rand.nextInt(4) + 4;
        height += 1;
        return new Tree(x, y, z, (byte)height, (byte)2, this);
    }

    @Override
    public boolean markTree( Tree tree, boolean[][] used ) {
        if( tree.height < 5 ) {
            return super.markTree(tree, used);
        }
        
        // Claims 20 cells: the 5x5 square minus the centre and the four corners. used is indexed
        // directly by the tree's x and z, so x-2 to x+2 and z-2 to z+2 must lie inside the array.
        int base = 2;
        int x = tree.x;
        int z = tree.z;
 
        // Mark the 5x5 footprint, skipping the trunk cell and the four corners
        for( int xx = x-base; xx <= x+base; xx++ ) {
            for( int zz = z-base; zz <= z+base; zz++ ) {
                if( xx == x && zz == z ) {
                    continue;
                }
                if( xx == x-base && zz == z-base )
                    continue;
                if( xx == x+base && zz == z-base )
                    continue;
                if( xx == x-base && zz == z+base )
                    continue;
                if( xx == x+base && zz == z+base )
                    continue;
                    
                used[xx][zz] = true;
            }
        }
        return true;
    }

    public boolean insertTree( Tree tree, TileColumnCells cells, Random rand ) {
 
        // Example: stored height 8 gives height 7, so top is y+6. Leaves go at y+6 and y+7, and
        // trunk fills y to y+5.
        int height = tree.height - 1;
        int y = tree.y;
        
        int top = y + height - 1;
        
        int typeTrunk = typeTrunk1;
        int typeLeaves = typeLeaves1;
        // Height 4 uses trunk2 with leaves2, height 5 uses trunk2 with leaves1, and heights 6 and
        // 7 use trunk1 with leaves1.
        if( height < 6 ) {
            typeTrunk = typeTrunk2;
        } 
        if( height < 5 ) {
            typeLeaves = typeLeaves2;
        }
        
        int x = tree.x;
        int z = tree.z;
 
        cells.setCell(x, top + 1, z, typeLeaves);
        cells.setCell(x, top, z, typeLeaves);
        for( int i = y; i < top; i++ ) {
            cells.setCell(x, i, z, typeTrunk);        
        }
        
        if( height < 5 ) {            
            int base = 1;
            // For height 4, rows y+1 to y+3 each get an 8-block ring around the column.
            int startY = y + Math.max(1, height / 3);
            for( int yy = top; yy >= startY; yy-- ) {
                for( int xx = x-base; xx <= x+base; xx++ ) {
                    for( int zz = z-base; zz <= z+base; zz++ ) {
                        if( xx == x && zz == z )
                            continue;
                        cells.setCell(xx, yy, zz, typeLeaves);
                    }
                }
            }
        } else {
            // Example: height 7 gives startY y+4, and trunk1 lowers branchY to y+3. Rows run from
            // y+7 down to y+3; rows y+4 to y+6 are wide with 20 blocks each. For height 5, branchY
            // is y+3 and top is y+4, so y+4 is the only wide row.
            int startY = y + height * 2 / 3;
            int branchY = startY - (typeTrunk == typeTrunk1 ? 1 : 0);
            int base = 1;
            // base starts at 1, so the first row (top+1) stays narrow until later rows set it.
            for( int yy = top + 1; yy >= branchY; yy-- ) {
                // Narrow rows at the very top and bottom, wide rows in between
                if( yy == branchY ) {
                    base = 1;
                } else if( yy < top + 1 ) {
                    base = 2;
                } 
                for( int xx = x-base; xx <= x+base; xx++ ) {
                    for( int zz = z-base; zz <= z+base; zz++ ) {
                        if( xx == x && zz == z )
                            continue;
                        if( base == 2 )
                        {
                            if( xx == x-base && zz == z-base )
                                continue;
                            if( xx == x+base && zz == z-base )
                                continue;
                            if( xx == x-base && zz == z+base )
                                continue;
                            if( xx == x+base && zz == z+base )
                                continue;
                        }
                        cells.setCell(xx, yy, zz, typeLeaves);
                    }
                }
            }
        }
               
        return true;
    }

    public boolean insertTree( Tree tree, TerrainImage terrain ) {
        
        // The trunk cell gets -15 and the other 20 cells of the corner-cut 5x5 footprint get -7.
        // The corners are left unchanged.
        int base = 2; 
        int x = tree.x;
        int z = tree.z;
        
        for( int xx = x-base; xx <= x+base; xx++ ) {
            for( int zz = z-base; zz <= z+base; zz++ ) {
                if( xx == x && zz == z ) {
                    terrain.setLight(xx, zz, (byte)-15);
                    continue;
                }
                if( xx == x-base && zz == z-base )
                    continue;
                if( xx == x+base && zz == z-base )
                    continue;
                if( xx == x-base && zz == z+base )
                    continue;
                if( xx == x+base && zz == z+base )
                    continue;
                terrain.setLight(xx, zz, (byte)-7);
            }
        }
        return true;
    }
}
