package zenratia.world.tree;

import com.simsilica.mworld.tile.tree.AtlasCell;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A dense, evenly tapering fir: the crown widens one step every layer
 *  without the pine's tiers, and one in five rim cells is an "ornament"
 *  of the second leaf type.  Takes the same trunk and crown sizes as
 *  PineTreeType.
 */
public class ChristmasTreeType extends PineTreeType {

    static Logger log = LoggerFactory.getLogger(ChristmasTreeType.class);

    static final long serialVersionUID = 42;

    public ChristmasTreeType( String name, AtlasCell atlasCell, int minTrunk, int trunkRange, int minCrown, int crownRange ) {
        super(name, atlasCell, minTrunk, trunkRange, minCrown, crownRange);
    }

    @Override
    protected int layerRadius( int i, int crown, int radius ) {
        // ceil and the floor of 1 make layers only widen going down. With crown 9 and radius 3,
        // layer 1 gets 1, layer 4 gets 2 and layer 8 gets 3.
        return Math.max(1, (int)Math.ceil((i + 1) * (double)radius / crown));
    }

    @Override
    protected int crownType( boolean outer, Random rand ) {
        // The draw is made only for rim cells, so inner cells use no random numbers.
        if( outer && rand.nextInt(5) == 0 ) {
            return typeLeaves2;
        }
        return typeNeedles;
    }
}
