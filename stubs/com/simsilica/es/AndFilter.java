// Stand-in helper behind Filters.and: true when every sub-filter accepts the component.
package com.simsilica.es;

import com.google.common.base.MoreObjects;
import java.util.Arrays;

public class AndFilter<T extends EntityComponent> implements ComponentFilter<T> {
    private String typeName;
    private ComponentFilter[] filters;
    private transient Class<T> type;

    protected AndFilter() {
    }

    public AndFilter( Class<T> type, ComponentFilter<T>... filters ) {
        this.type = type;
        this.typeName = type.getName();
        this.filters = filters;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<T> getComponentType() {
        if( type == null ) {
            try {
                type = (Class<T>)Class.forName(typeName);
            } catch( ClassNotFoundException e ) {
                throw new IllegalStateException("Unknown component type:" + typeName, e);
            }
        }
        return type;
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
