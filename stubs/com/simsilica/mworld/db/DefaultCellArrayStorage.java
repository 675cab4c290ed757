// Stand-in for mworld's DefaultCellArrayStorage: keeps each cell array as a file named
// CellArrayId.toFileName() in a folder, in CellArrayProtocol form. New ids continue after the
// highest one found; storing cells equal to an already stored array returns that array's id.
package com.simsilica.mworld.db;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.google.common.base.MoreObjects;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.db.CellArrayStorage;
import com.simsilica.mworld.io.CellArrayProtocol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCellArrayStorage implements CellArrayStorage {
    static Logger log = LoggerFactory.getLogger(DefaultCellArrayStorage.class);

    private final File dir;
    private final Map<CellArrayId, CellArray> cache = new HashMap<>();
    private final Map<CellArray, CellArrayId> byContent = new HashMap<>();
    private long nextId = 1;

    public DefaultCellArrayStorage( File dir ) {
        this.dir = dir;
        if( !dir.exists() && !dir.mkdirs() ) {
            throw new UncheckedIOException(new IOException("Cannot create:" + dir));
        }
        File[] files = dir.listFiles();
        for( File f : files == null ? new File[0] : files ) {
            CellArrayId id = CellArrayId.fromFileName(f.getName());
            if( id == null || f.getName().startsWith(CellArrayId.CARVED_PREFIX) ) {
                continue;
            }
            nextId = Math.max(nextId, id.getId() + 1);
            CellArray cells = get(id);
            if( cells != null ) {
                byContent.putIfAbsent(cells, id);
            }
        }
        log.info("Cell array storage:" + dir + " holds " + cache.size() + " arrays, next id:" + nextId);
    }

    @Override
    public synchronized CellArrayId store( CellArray cells ) {
        CellArrayId existing = byContent.get(cells);
        if( existing != null ) {
            return existing;
        }
        CellArrayId id = new CellArrayId(nextId++);
        byte[] bytes = CellArrayProtocol.toBytes(cells);
        try {
            Files.write(new File(dir, id.toFileName()).toPath(), bytes);
        } catch( IOException e ) {
            throw new UncheckedIOException("Error storing cells:" + id, e);
        }
        // Keep a private copy so later changes to the caller's array do not leak in
        CellArray copy = CellArrayProtocol.fromBytes(bytes);
        cache.put(id, copy);
        byContent.put(copy, id);
        return id;
    }

    @Override
    public synchronized CellArray get( CellArrayId id ) {
        CellArray result = cache.get(id);
        if( result != null ) {
            return result;
        }
        File file = new File(dir, id.toFileName());
        if( !file.exists() ) {
            return null;
        }
        try {
            result = CellArrayProtocol.fromBytes(Files.readAllBytes(file.toPath()));
        } catch( IOException | IllegalArgumentException e ) {
            log.error("Error reading cells:" + file, e);
            return null;
        }
        cache.put(id, result);
        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName()).add("dir", dir).toString();
    }
}
