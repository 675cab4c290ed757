// Stand-in for mphys AbstractControlDriver: keeps the driven body; contacts and updates are
// ignored unless a subclass overrides them.
package com.simsilica.mphys;

public abstract class AbstractControlDriver<K, S> implements ControlDriver<K, S> {

    private RigidBody<K, S> body;

    @Override
    public void initialize( RigidBody<K, S> body ) {
        this.body = body;
    }

    @Override
    public void terminate( RigidBody<K, S> body ) {
        this.body = null;
    }

    public RigidBody<K, S> getBody() {
        return body;
    }

    @Override
    public void newContact( Contact<K, S> contact ) {
    }

    @Override
    public void update( long frameTime, double step ) {
    }
}
