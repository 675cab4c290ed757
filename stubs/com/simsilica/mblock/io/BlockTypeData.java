// Stand-in for mblock's BlockTypeData: the block types of a blockset (.bset), a text file of
// "id base shape" lines. Id 0 is empty/air and never listed.
package com.simsilica.mblock.io;

import java.io.File;
import java.io.IOException;

import com.google.common.base.MoreObjects;
import com.simsilica.mblock.BlockName;

public class BlockTypeData extends TypeSetData<BlockName, BlockTypeData> {

    /** Returns null when the resource does not exist. */
    public static BlockTypeData load( String resource ) throws IOException {
        return new BlockTypeData().readResource(resource);
    }

    /** Returns null when the file does not exist. */
    public static BlockTypeData load( File file ) throws IOException {
        return new BlockTypeData().readFile(file);
    }

    public static void store( BlockTypeData data, File file ) throws IOException {
        data.store(file);
    }

    @Override
    protected BlockName parse( String[] tokens ) throws IOException {
        if( tokens.length != 2 ) {
            throw new IOException("Expected 'id base shape'");
        }
        return new BlockName(tokens[0], tokens[1]);
    }

    @Override
    protected String format( BlockName name ) {
        return name.getBase() + " " + name.getShape();
    }

    @Override
    protected String header() {
        return "blockset: id base shape";
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName()).add("types", getNames().size()).toString();
    }
}
