// Stand-in for the large-object marker component: tags an entity tracked by large grid cell.
package com.simsilica.bpos;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

public class LargeObject implements EntityComponent, PersistentComponent {

    public LargeObject() {
    }

    @Override
    public String toString() {
        return "LargeObject[]";
    }
}
