// Stand-in helper shared by BlockTypeData and FluidTypeData: an id -> name table read from and
// written to a plain text file, one "id name-tokens" line per type; '#' starts a comment line.
package com.simsilica.mblock.io;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class TypeSetData<N, D extends TypeSetData<N, D>> {
    static Logger log = LoggerFactory.getLogger(TypeSetData.class);

    private final TreeMap<Integer, N> names = new TreeMap<>();

    protected abstract N parse( String[] tokens ) throws IOException;

    protected abstract String format( N name );

    protected abstract String header();

    /** Types by id, ascending. Id 0 is the implicit empty type and never listed. */
    public SortedMap<Integer, N> getNames() {
        return Collections.unmodifiableSortedMap(names);
    }

    public Integer findId( N name ) {
        for( Map.Entry<Integer, N> e : names.entrySet() ) {
            if( e.getValue().equals(name) ) {
                return e.getKey();
            }
        }
        return null;
    }

    protected void add( int id, N name ) throws IOException {
        if( id <= 0 || names.containsKey(id) || findId(name) != null ) {
            throw new IOException("Bad or duplicate type:" + id + " " + name);
        }
        names.put(id, name);
    }

    /**
     *  Adds every type of newer that this set lacks, giving each a new id after
     *  the highest one here so that existing ids stay valid.  Returns true when
     *  anything was added.
     */
    public boolean update( D newer ) {
        boolean changed = false;
        for( N name : newer.getNames().values() ) {
            if( findId(name) == null ) {
                int id = names.isEmpty() ? 1 : names.lastKey() + 1;
                names.put(id, name);
                log.info("Added type:" + id + " " + format(name));
                changed = true;
            }
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    protected D read( InputStream in ) throws IOException {
        try( BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)) ) {
            String line;
            while( (line = r.readLine()) != null ) {
                line = line.trim();
                if( line.isEmpty() || line.startsWith("#") ) {
                    continue;
                }
                String[] tokens = line.split("\\s+");
                try {
                    add(Integer.parseInt(tokens[0]), parse(Arrays.copyOfRange(tokens, 1, tokens.length)));
                } catch( NumberFormatException e ) {
                    throw new IOException("Bad type line:" + line, e);
                }
            }
        }
        return (D)this;
    }

    protected D readResource( String resource ) throws IOException {
        InputStream in = getClass().getResourceAsStream(resource);
        return in == null ? null : read(in);
    }

    protected D readFile( File file ) throws IOException {
        return file.exists() ? read(new FileInputStream(file)) : null;
    }

    protected void write( File file, String title ) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if( parent != null ) {
            parent.mkdirs();
        }
        try( PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8) ) {
            out.println("# " + title);
            names.forEach((id, name) -> out.println(id + " " + format(name)));
        }
    }

    public void store( File file ) throws IOException {
        write(file, header());
    }

    /** Writes the "id name" index of the types. */
    public void writeIndex( File file ) throws IOException {
        write(file, "index of " + header());
    }
}
