// Stand-in for mphys AbstractBody: what every body has, its key.
package com.simsilica.mphys;

public abstract class AbstractBody<K, S> {

    public final K id;

    protected AbstractBody( K id ) {
        this.id = id;
    }
}
