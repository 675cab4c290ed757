// Stand-in for the sim library's GameSystemManager: holds game systems and other registered
// objects by class, runs their life cycle and one fixed step per update(), and runs enqueued
// tasks on the game thread at the next update.
package com.simsilica.sim;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameSystemManager {

    static Logger log = LoggerFactory.getLogger(GameSystemManager.class);

    public static final long DEFAULT_STEP = 1000000000L / 60;

    private enum State { New, Initialized, Started, Terminated }

    private final Map<Class<?>, Object> index = new LinkedHashMap<>();
    private final List<AbstractGameSystem> systems = new ArrayList<>();
    private final ConcurrentLinkedQueue<FutureTask<?>> tasks = new ConcurrentLinkedQueue<>();
    private final SimTime stepTime = new SimTime();
    private volatile State state = State.New;

    /** Registers an object under the given type so that get(type) finds it. */
    public <T> T register( Class<T> type, T object ) {
        if( index.containsKey(type) ) {
            throw new IllegalArgumentException("Already registered:" + type);
        }
        index.put(type, object);
        if( object instanceof AbstractGameSystem && !systems.contains(object) ) {
            addSystem0((AbstractGameSystem)object);
        }
        return object;
    }

    /** Adds a game system, also registered under its own class. */
    @SuppressWarnings("unchecked")
    public <T extends AbstractGameSystem> T addSystem( T system ) {
        Class<T> type = (Class<T>)system.getClass();
        if( !index.containsKey(type) ) {
            index.put(type, system);
        }
        if( !systems.contains(system) ) {
            addSystem0(system);
        }
        return system;
    }

    private void addSystem0( AbstractGameSystem system ) {
        system.attach(this);
        systems.add(system);
        // Late additions catch up with the manager's state
        if( state == State.Initialized || state == State.Started ) {
            system.initialize();
        }
        if( state == State.Started ) {
            system.start();
        }
    }

    public <T> T get( Class<T> type ) {
        return get(type, false);
    }

    /** Finds the object registered under the type, else the first one assignable to it. */
    public <T> T get( Class<T> type, boolean failOnMiss ) {
        Object result = index.get(type);
        if( result == null ) {
            for( Object o : index.values() ) {
                if( type.isInstance(o) ) {
                    result = o;
                    break;
                }
            }
        }
        if( result == null && failOnMiss ) {
            throw new IllegalArgumentException("No system or object registered for:" + type);
        }
        return type.cast(result);
    }

    public SimTime getStepTime() {
        return stepTime;
    }

    public boolean isStarted() {
        return state == State.Started;
    }

    public void initialize() {
        if( state != State.New ) {
            return;
        }
        log.info("initialize() " + systems.size() + " systems");
        for( AbstractGameSystem s : new ArrayList<>(systems) ) {
            s.initialize();
        }
        state = State.Initialized;
    }

    /** Starts all systems; the calling thread is the game thread from here on. */
    public void start() {
        initialize();
        if( state != State.Initialized ) {
            return;
        }
        for( AbstractGameSystem s : new ArrayList<>(systems) ) {
            s.start();
        }
        state = State.Started;
    }

    /** Runs one fixed step of the default length. */
    public void update() {
        // This stub advances a fixed 1/60 s step on every call, unlike the sim library, whose
        // update() advances the clock by elapsed real time.
        update(DEFAULT_STEP);
    }

    /** Runs the queued tasks, then advances the clock and updates every system once. */
    public void update( long stepNanos ) {
        if( state != State.Started ) {
            throw new IllegalStateException("Not started");
        }
        FutureTask<?> task;
        while( (task = tasks.poll()) != null ) {
            task.run();
        }
        stepTime.update(stepNanos);
        for( AbstractGameSystem s : systems ) {
            s.update(stepTime);
        }
    }

    public void stop() {
        if( state != State.Started ) {
            return;
        }
        for( int i = systems.size() - 1; i >= 0; i-- ) {
            systems.get(i).stop();
        }
        state = State.Initialized;
    }

    public void terminate() {
        stop();
        if( state != State.Initialized ) {
            return;
        }
        for( int i = systems.size() - 1; i >= 0; i-- ) {
            systems.get(i).terminate();
        }
        state = State.Terminated;
    }

    /** Queues the task to run on the game thread at the start of the next update. */
    public <V> Future<V> enqueue( Callable<V> callable ) {
        FutureTask<V> task = new FutureTask<>(callable);
        tasks.add(task);
        return task;
    }
}
