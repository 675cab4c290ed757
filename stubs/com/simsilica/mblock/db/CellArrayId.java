// Stand-in for mblock's CellArrayId: the id of a stored cell array (blueprints). Its file name,
// "ca<hex id>.cells", doubles as a shape name, optionally prefixed "c_" for carved shapes.
// Crosses jME RMI: no-arg constructor, non-final field.
package com.simsilica.mblock.db;

import com.google.common.base.MoreObjects;

public class CellArrayId {
    public static final String PREFIX = "ca";
    public static final String EXTENSION = ".cells";
    public static final String CARVED_PREFIX = "c_";

    private long id;

    protected CellArrayId() {
    }

    public CellArrayId( long id ) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String toFileName() {
        return PREFIX + Long.toHexString(id) + EXTENSION;
    }

    /** Parses a toFileName() name, with or without the "c_" prefix; null when it is not one. */
    public static CellArrayId fromFileName( String name ) {
        if( name == null ) {
            return null;
        }
        if( name.startsWith(CARVED_PREFIX) ) {
            name = name.substring(CARVED_PREFIX.length());
        }
        if( !name.startsWith(PREFIX) || !name.endsWith(EXTENSION) ) {
            return null;
        }
        String hex = name.substring(PREFIX.length(), name.length() - EXTENSION.length());
        if( hex.isEmpty() || hex.length() > 16 || hex.charAt(0) == '+' || hex.charAt(0) == '-' ) {
            return null;
        }
        try {
            return new CellArrayId(Long.parseUnsignedLong(hex, 16));
        } catch( NumberFormatException e ) {
            return null;
        }
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof CellArrayId && ((CellArrayId)o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName()).add("id", id).toString();
    }
}
