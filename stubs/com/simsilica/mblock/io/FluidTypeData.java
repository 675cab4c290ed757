// Stand-in for mblock's FluidTypeData: the fluid types of a fluidset (.fset), a text file of
// "id name" lines. Id 0 is "no fluid" and never listed.
package com.simsilica.mblock.io;

import java.io.File;
import java.io.IOException;

import com.google.common.base.MoreObjects;
import com.simsilica.mblock.FluidName;

public class FluidTypeData extends TypeSetData<FluidName, FluidTypeData> {

    /** Returns null when the resource does not exist. */
    public static FluidTypeData load( String resource ) throws IOException {
        return new FluidTypeData().readResource(resource);
    }

    /** Returns null when the file does not exist. */
    public static FluidTypeData load( File file ) throws IOException {
        return new FluidTypeData().readFile(file);
    }

    public static void store( FluidTypeData data, File file ) throws IOException {
        data.store(file);
    }

    @Override
    protected FluidName parse( String[] tokens ) throws IOException {
        if( tokens.length != 1 ) {
            throw new IOException("Expected 'id name'");
        }
        return new FluidName(tokens[0]);
    }

    @Override
    protected String format( FluidName name ) {
        return name.getName();
    }

    @Override
    protected String header() {
        return "fluidset: id name";
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName()).add("types", getNames().size()).toString();
    }
}
