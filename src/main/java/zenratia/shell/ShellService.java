package zenratia.shell;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A service for creating shell instances.  A shell can be linked
 *  to a unique key and retrieved at will.  It is assumed that the
 *  host object cleans up shells when no longer needed.
 *
 */
public class ShellService<K> {

    static Logger log = LoggerFactory.getLogger(ShellService.class);

    /**
     * Weak keys let an entry go once its key is no longer referenced elsewhere. Every access holds
     * the write lock.
     */
    private WeakHashMap<K, CommandShell> shells = new WeakHashMap<>();
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private CommandShell globalShell = new CommandShell();

    public CommandShell getGlobalShell() {
        return globalShell;
    }

    public CommandShell createChildShell( K id ) {
        return createChildShell(id, null);
    }

    public CommandShell createChildShell( K id, Consumer<String> output ) {
        return createChildShell(id, null, output);
    }
 
    public CommandShell createChildShell( K id, Map<String, Object> variables, Consumer<String> output ) {
        lock.writeLock().lock();
        try {
            // One shell per key; an existing mapping must be removed first.
            if( shells.get(id) != null ) {
                throw new IllegalArgumentException("Key:" + id + " already has a shell");
            }
            // Children see the global shell's commands and start with a copy of its variables.
            CommandShell child = new CommandShell(globalShell, variables, output);
            // setShell takes the write lock again, which works because the lock is reentrant.
            setShell(id, child); 
            return child;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void setShell( K id, CommandShell shell ) {
        lock.writeLock().lock();
        try {
            shells.put(id, shell); 
        } finally {
            lock.writeLock().unlock();
        }           
    }
    
    public CommandShell getShell( K id ) {
        // WeakHashMap.get() purges cleared keys, so even a read changes the map
        lock.writeLock().lock();
        try {
            return shells.get(id);
        } finally {
            lock.writeLock().unlock();
        }           
    }

    public CommandShell removeShell( K id ) {
        lock.writeLock().lock();
        try {
            return shells.remove(id);
        } finally {
            lock.writeLock().unlock();
        }           
    }
}
