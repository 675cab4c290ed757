/*
 * Byte codes written into a tile's fluid image type channel: water or no fluid.
 */
package zenratia.world;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Named indexes of fluid types.
 *
 */
public class FluidTypes {

    static Logger log = LoggerFactory.getLogger(FluidTypes.class);

    public static final byte TYPE_WATER = 1;

    public static final byte TYPE_NONE = -1;
}
