// Stand-in for mblock's BlockTypeIndex: the global block type registry, filled from the world's
// BlockTypeData by WorldManager (reset + initialize) before any generator looks types up.
package com.simsilica.mblock;

import java.util.HashMap;
import java.util.Map;

import com.simsilica.mblock.io.BlockTypeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BlockTypeIndex {
    static Logger log = LoggerFactory.getLogger(BlockTypeIndex.class);

    /** Marker block for unknown or broken types, when the blockset has it. */
    public static final BlockName BAD_NAME = new BlockName("bad", "cube");

    private static BlockType[] types = new BlockType[0];
    private static Map<BlockName, Integer> index = new HashMap<>();

    private BlockTypeIndex() {
    }

    public static synchronized void reset() {
        types = new BlockType[0];
        index = new HashMap<>();
    }

    public static synchronized void initialize( BlockTypeData data ) {
        int max = data.getNames().isEmpty() ? 0 : data.getNames().lastKey();
        BlockType[] array = new BlockType[max + 1];
        Map<BlockName, Integer> map = new HashMap<>();
        data.getNames().forEach((id, name) -> {
            array[id] = new BlockType(id, name);
            map.put(name, id);
        });
        types = array;
        index = map;
        log.info("Initialized " + map.size() + " block types");
    }

    /** Returns -1 when the name is not registered. */
    public static int findType( BlockName name ) {
        return findType(name, -1);
    }

    public static int findType( BlockName name, int fallback ) {
        Integer id = index.get(name);
        return id == null ? fallback : id;
    }

    /** The id of the "bad cube" marker block, or 1 when the blockset has none. */
    public static int getBadTypeIndex() {
        return findType(BAD_NAME, 1);
    }

    /** Indexed by block type id; entry 0 (empty) and unused ids are null. */
    public static BlockType[] getTypes() {
        return types;
    }

    public static BlockType getType( int id ) {
        BlockType[] array = types;
        return id >= 0 && id < array.length ? array[id] : null;
    }
}
