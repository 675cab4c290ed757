// Stand-in helper behind Filters.and: true when every sub-filter accepts the component.
package com.simsilica.es;

import com.google.common.base.MoreObjects;
import java.util.Arrays;

public class AndFilter<T extends EntityComponent> extends TypedFilter<T> {
    private ComponentFilter[] filters;

    protected AndFilter() {
    }

    public AndFilter( Class<T> type, ComponentFilter<T>... filters ) {
        super(type);
        this.filters = filters;
    }

    @Override
    public boolean evaluate( EntityComponent c ) {
        if( !getComponentType().isInstance(c) ) {
            return false;
        }
        for( ComponentFilter f : filters ) {
            if( f != null && !f.evaluate(c) ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("type", typeName).add("filters", Arrays.asList(filters)).toString();
    }
}
