// Stand-in for the world engine's final lighting pass: one more spread step after the
// internal pass, so light reaches a second cell under overhangs and into openings.
package com.simsilica.mworld.db;

import com.simsilica.mworld.ColumnData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LightingPostProcessor implements ColumnPostProcessor {
    static Logger log = LoggerFactory.getLogger(LightingPostProcessor.class);

    @Override
    public void apply( ColumnData col ) {
        int count = InternalLightingProcessor.spread(col);
        if( log.isTraceEnabled() ) {
            log.trace("Lit " + count + " more cells in " + col);
        }
    }
}
