// Stand-in for the world engine's column post-processor: a step applied to each column once,
// whether it was loaded or generated (see PostProcColumnDb).
package com.simsilica.mworld.db;

import com.simsilica.mworld.ColumnData;

public interface ColumnPostProcessor {
    public void apply( ColumnData col );
}
