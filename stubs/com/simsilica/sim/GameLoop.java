// Stand-in for the sim library's game loop: a thread that starts the GameSystemManager and
// calls its update() at a fixed step until stopped, then stops and terminates the systems
// on that thread.
package com.simsilica.sim;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameLoop {

    static Logger log = LoggerFactory.getLogger(GameLoop.class);

    private final GameSystemManager systems;
    private final long stepNanos;
    private volatile boolean running;
    private Thread thread;

    public GameLoop( GameSystemManager systems, long stepNanos ) {
        this.systems = systems;
        this.stepNanos = stepNanos;
    }

    public GameLoop( GameSystemManager systems ) {
        this(systems, GameSystemManager.DEFAULT_STEP);
    }

    public synchronized void start() {
        if( thread != null ) {
            return;
        }
        running = true;
        thread = new Thread(this::run, "GameLoop");
        thread.start();
    }

    /** Stops the loop and waits until the systems have been stopped and terminated. */
    public synchronized void stop() {
        if( thread == null ) {
            return;
        }
        running = false;
        try {
            thread.join();
        } catch( InterruptedException e ) {
            Thread.currentThread().interrupt();
        }
        thread = null;
    }

    public boolean isRunning() {
        return running;
    }

    private void run() {
        try {
            systems.start();
            long next = System.nanoTime();
            while( running ) {
                long now = System.nanoTime();
                // Catch up at most a few steps so a long stall does not spin forever
                int steps = 0;
                while( next <= now && steps++ < 5 ) {
                    try {
                        systems.update(stepNanos);
                    } catch( RuntimeException e ) {
                        log.error("Error in game loop update", e);
                    }
                    next += stepNanos;
                }
                if( next < now ) {
                    next = now;
                }
                long sleep = next - System.nanoTime();
                if( sleep > 0 ) {
                    Thread.sleep(sleep / 1000000, (int)(sleep % 1000000));
                }
            }
        } catch( InterruptedException e ) {
            log.info("Game loop interrupted");
        } catch( RuntimeException e ) {
            log.error("Game loop failed", e);
        } finally {
            running = false;
            try {
                systems.terminate();
            } catch( RuntimeException e ) {
                log.error("Error stopping game systems", e);
            }
        }
    }
}
