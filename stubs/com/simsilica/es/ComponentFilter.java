// Stand-in for a component query filter: tests one component of its type.
package com.simsilica.es;

public interface ComponentFilter<T> {
    Class<T> getComponentType();

    boolean evaluate( EntityComponent c );
}
