// Stand-in helper behind Filters.fieldEquals: true when the component's declared field equals the value.
// Kept jME-serializable (no-arg ctor, type held by class name) so queries can cross RMI.
package com.simsilica.es;

import com.google.common.base.MoreObjects;
import java.lang.reflect.Field;
import java.util.Objects;

public class FieldFilter<T extends EntityComponent> extends TypedFilter<T> {
    private String field;
    private Object value;
    private transient Field fieldRef;

    protected FieldFilter() {
    }

    public FieldFilter( Class<T> type, String field, Object value ) {
        super(type);
        this.field = field;
        this.value = value;
    }

    @Override
    public boolean evaluate( EntityComponent c ) {
        if( !getComponentType().isInstance(c) ) {
            return false;
        }
        try {
            return Objects.equals(field().get(c), value);
        } catch( IllegalAccessException e ) {
            throw new IllegalStateException("Cannot read field:" + field + " of " + typeName, e);
        }
    }

    private Field field() {
        if( fieldRef == null ) {
            for( Class c = getComponentType(); c != null && fieldRef == null; c = c.getSuperclass() ) {
                try {
                    fieldRef = c.getDeclaredField(field);
                } catch( NoSuchFieldException e ) {
                    // keep looking in the superclass
                }
            }
            if( fieldRef == null ) {
                throw new IllegalArgumentException("No field:" + field + " in " + typeName);
            }
            fieldRef.setAccessible(true);
        }
        return fieldRef;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("type", typeName).add("field", field).add("value", value).toString();
    }
}
