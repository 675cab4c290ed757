// Stand-in helper shared by FieldFilter and AndFilter: holds the filter's component type by
// class name, so the filters stay jME-serializable and can cross RMI.
package com.simsilica.es;

public abstract class TypedFilter<T extends EntityComponent> implements ComponentFilter<T> {
    protected String typeName;
    private transient Class<T> type;

    protected TypedFilter() {
    }

    protected TypedFilter( Class<T> type ) {
        this.type = type;
        this.typeName = type.getName();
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
}
