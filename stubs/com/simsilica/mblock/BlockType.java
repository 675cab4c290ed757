// Stand-in for mblock's BlockType: a block type id (0 = empty) and its name, as registered in BlockTypeIndex.
package com.simsilica.mblock;

import com.google.common.base.MoreObjects;

public class BlockType {
    private final int id;
    private final BlockName name;

    public BlockType( int id, BlockName name ) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public BlockName getName() {
        return name;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("id", id).add("name", name).toString();
    }
}
