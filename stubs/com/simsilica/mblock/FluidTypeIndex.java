// Stand-in for mblock's FluidTypeIndex: the global fluid type registry, filled from the world's
// FluidTypeData by WorldManager (reset + initialize).
package com.simsilica.mblock;

import java.util.HashMap;
import java.util.Map;

import com.simsilica.mblock.io.FluidTypeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FluidTypeIndex {
    static Logger log = LoggerFactory.getLogger(FluidTypeIndex.class);

    private static FluidType[] types = new FluidType[0];
    private static Map<FluidName, Integer> index = new HashMap<>();

    private FluidTypeIndex() {
    }

    public static synchronized void reset() {
        types = new FluidType[0];
        index = new HashMap<>();
    }

    public static synchronized void initialize( FluidTypeData data ) {
        int max = data.getNames().isEmpty() ? 0 : data.getNames().lastKey();
        FluidType[] array = new FluidType[max + 1];
        Map<FluidName, Integer> map = new HashMap<>();
        data.getNames().forEach((id, name) -> {
            array[id] = new FluidType(id, name);
            map.put(name, id);
        });
        types = array;
        index = map;
        log.info("Initialized " + map.size() + " fluid types");
    }

    /** Returns -1 when the name is not registered. */
    public static int findType( FluidName name ) {
        return findType(name, -1);
    }

    public static int findType( FluidName name, int fallback ) {
        Integer id = index.get(name);
        return id == null ? fallback : id;
    }

    /** Indexed by fluid type id; entry 0 (none) and unused ids are null. */
    public static FluidType[] getTypes() {
        return types;
    }
}
