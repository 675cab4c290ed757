/*
 * Turns a cell's block type into the point index used to draw it. Terrain-tagged cells give no
 * point, and flora cells get an empty point. Other cells get the shared default point type, with
 * their block index replaced by one chosen from the block's base name. The constructor scans the
 * block type registry once, so that registry must be filled before construction.
 */
package zenratia.world;

import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mworld.CellGenType;
import com.simsilica.mworld.tile.pc.PointIndex;
import com.simsilica.mworld.tile.pc.PointIndexFunction;
import com.simsilica.mworld.tile.pc.PointType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Used to map the block properties to model properties as well
 *  as do some basic transforms.  Types are mapped by their
 *  base name.
 */
public class PointTypeMapping implements PointIndexFunction {

    static Logger log = LoggerFactory.getLogger(PointTypeMapping.class);

    /**
     * Tag values compared against CellGenType.getTypeBits of each raw cell type.
     */
    private final int TERRAIN_BITS = CellGenType.Terrain.getBits();
    private final int FLORA_BITS = CellGenType.Flora.getBits();

    /**
     * One PointType instance shared by every non-flora point this mapping fills in.
     */
    private PointType defaultType = new PointType((byte)0);

    private Set<Integer> groundTypes = new HashSet<Integer>();
    private Set<Integer> skipTypes = new HashSet<Integer>();

    /**
     * Keys are positions in the BlockTypeIndex type array; values are the index written in their
     * place.
     */
    private Map<Integer,Integer> typeMap = new HashMap<Integer,Integer>();

    public PointTypeMapping() {
        int brown = 8;
        int tan = 36;
        int slate = 40;
        int grayTan = 39;
        int yellow = 37;

        BlockType[] types = BlockTypeIndex.getTypes();
        for( int i = 0; i < types.length; i++ ) {
            BlockType type = types[i];
            if( type == null )
                continue;

            String base = type.getName().getBase();

            // Several base names share one target index: dirt and wood use brown, grass, shrub and
            // pine use 32, rock and rock-capped use 51, and wmarble and steel-light use 42.
            if( "wood".equals(base) ) {
                typeMap.put(i, brown);
            } else if( "W&D".equals(base) ) {
                typeMap.put(i, tan);
            } else if( "mud-stone".equals(base) ) {
                typeMap.put(i, slate);
            } else if( "shingles".equals(base) ) {
                typeMap.put(i, grayTan);
            } else if( "thatch".equals(base) ) {
                typeMap.put(i, yellow);
            } else if( "sand".equals(base) ) {
                typeMap.put(i, 2);
            } else if( "dirt".equals(base) ) {
                typeMap.put(i, brown);
            } else if( "grass".equals(base) ) {
                typeMap.put(i, 32);
            } else if( "stone".equals(base) ) {
                typeMap.put(i, 59);
            } else if( "leaves".equals(base) ) {
                typeMap.put(i, 29);
            } else if( "leaves2".equals(base) ) {
                typeMap.put(i, 31);
            } else if( "shrub".equals(base) ) {
                typeMap.put(i, 32);
            } else if( "trunk".equals(base) ) {
                typeMap.put(i, 38);
            } else if( "pine".equals(base) ) {
                typeMap.put(i, 32);
            } else if( "cobble".equals(base) ) {
                typeMap.put(i, 58);
            } else if( "bmarble".equals(base) ) {
                typeMap.put(i, 50);
            } else if( "wmarble".equals(base) ) {
                typeMap.put(i, 42);
            } else if( "snow".equals(base) ) {
                typeMap.put(i, 41);
            } else if( "rock".equals(base) ) {
                typeMap.put(i, 51);
            } else if( "rock-capped".equals(base) ) {
                typeMap.put(i, 51);
            } else if( "steel".equals(base) ) {
                typeMap.put(i, 43);
            } else if( "steel-black".equals(base) ) {
                typeMap.put(i, 49);
            } else if( "steel-light".equals(base) ) {
                typeMap.put(i, 42);
            }
        }
    }

    public PointIndex getPointIndex( int rawType, int type, PointIndex target ) {

        int typeBits = CellGenType.getTypeBits( rawType );
        if( typeBits == TERRAIN_BITS ) {
            // For now, we just assume that the terrain image
            // covers this
            return null;
        }

        // A target passed in is reused and returned; a new one is made only when none is given.
        if( target == null )
            target = new PointIndex();

        // Flora cells get no point type and index 0.
        if( typeBits == FLORA_BITS ) {
            // Right now, we don't render any flora...
            target.set(null, (byte)0);
        } else {
            // type is looked up as a registry position, and a miss leaves it unchanged. The byte
            // cast keeps only the low 8 bits, so indexes above 127 come out negative.
            Integer remap = typeMap.get(type);
            if( remap != null ) {
                type = remap;
            }
            target.set(defaultType, (byte)type);
        }

        return target;
    }
}
