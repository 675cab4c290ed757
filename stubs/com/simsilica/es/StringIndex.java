// Stand-in for the shared string table: maps strings to small int ids and back.
package com.simsilica.es;

public interface StringIndex {
    /** Returns the id of s, adding it when create is true; -1 when absent and !create. */
    int getStringId( String s, boolean create );

    /** Returns the string for id or null when unknown. */
    String getString( int id );
}
