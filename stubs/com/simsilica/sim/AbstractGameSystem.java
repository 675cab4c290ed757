// Stand-in for the sim library's AbstractGameSystem: a system run by a GameSystemManager,
// with lookups of other systems and registered objects through the manager.
package com.simsilica.sim;

public abstract class AbstractGameSystem {

    private GameSystemManager manager;

    void attach( GameSystemManager manager ) {
        this.manager = manager;
    }

    public GameSystemManager getManager() {
        return manager;
    }

    /** Returns the registered object of the type, or null. */
    public <T> T getSystem( Class<T> type ) {
        return manager.get(type, false);
    }

    public <T> T getSystem( Class<T> type, boolean failOnMiss ) {
        return manager.get(type, failOnMiss);
    }

    protected void initialize() {
    }

    protected void terminate() {
    }

    public void start() {
    }

    public void update( SimTime time ) {
    }

    public void stop() {
    }
}
