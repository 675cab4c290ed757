// Stand-in for mblock's IntCombiner: merges an existing cell/type value with a new one (insert and image merging).
package com.simsilica.mblock;

@FunctionalInterface
public interface IntCombiner {
    public int apply( int existing, int value );
}
