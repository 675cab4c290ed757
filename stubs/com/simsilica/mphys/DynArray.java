// Stand-in for mphys DynArray: a list whose getArray() is a typed snapshot, so callers may
// remove elements while looping over it.
package com.simsilica.mphys;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class DynArray<T> {

    private final Class<T> type;
    private final List<T> list = new ArrayList<>();
    private T[] array;

    public DynArray( Class<T> type ) {
        this.type = type;
    }

    public void add( T item ) {
        list.add(item);
        array = null;
    }

    public boolean remove( T item ) {
        boolean result = list.remove(item);
        array = null;
        return result;
    }

    public int size() {
        return list.size();
    }

    @SuppressWarnings("unchecked")
    public T[] getArray() {
        if( array == null ) {
            array = list.toArray((T[])Array.newInstance(type, list.size()));
        }
        return array;
    }
}
