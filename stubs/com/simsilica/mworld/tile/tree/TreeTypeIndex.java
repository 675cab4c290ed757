// Stand-in for the world engine's tree type registry: a singleton of tree types by name;
// initialize() lets every type resolve its block ids.
package com.simsilica.mworld.tile.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeTypeIndex {
    static Logger log = LoggerFactory.getLogger(TreeTypeIndex.class);

    private static final TreeTypeIndex instance = new TreeTypeIndex();

    private final Map<String, TreeType> types = new LinkedHashMap<>();
    private boolean initialized;

    public static TreeTypeIndex getInstance() {
        return instance;
    }

    /** Registers (or replaces, by name) a type; a type added after initialize() is initialized at once. */
    public synchronized void registerType( TreeType type ) {
        types.put(type.getName(), type);
        if( initialized ) {
            type.initialize(this);
        }
    }

    public synchronized TreeType getType( String name ) {
        return types.get(name);
    }

    public synchronized List<TreeType> getTypes() {
        return new ArrayList<>(types.values());
    }

    public synchronized void initialize() {
        for( TreeType type : types.values() ) {
            type.initialize(this);
        }
        initialized = true;
        log.info("Initialized " + types.size() + " tree types");
    }

    public synchronized void terminate() {
        types.clear();
        initialized = false;
    }
}
