// Stand-in for the SQL-backed entity store: the in-memory store plus persistence, without SQL.
// Components whose class implements PersistentComponent or was marked persistent, the string
// table and the next entity id are kept in <dir>/entities.json (class name + Gson JSON per
// component), written atomically by a daemon thread at most every saveDelay ms after a change
// and on close(); a new instance on the same dir loads it all back.
package com.simsilica.es.sql;

import com.google.gson.*;
import com.simsilica.es.*;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlEntityData extends DefaultEntityData implements PersistentEntityData {
    static Logger log = LoggerFactory.getLogger(SqlEntityData.class);

    private final Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
    private final Set<Class> persistentTypes = ConcurrentHashMap.newKeySet();
    private final File file;
    private final long saveDelay;
    private final Thread saver;
    private volatile boolean dirty;
    private volatile boolean running = true;

    public SqlEntityData( File dir, long saveDelay ) {
        this.file = new File(dir, "entities.json");
        this.saveDelay = Math.max(1, saveDelay);
        if( !dir.isDirectory() && !dir.mkdirs() ) {
            throw new UncheckedIOException(new IOException("Cannot create:" + dir));
        }
        if( file.exists() ) {
            load();
        }
        saver = new Thread(this::saveLoop, "SqlEntityData-saver");
        saver.setDaemon(true);
        saver.start();
    }

    @Override
    public void markPersistentType( Class<? extends EntityComponent> type ) {
        persistentTypes.add(type);
    }

    protected boolean isPersistent( Class type ) {
        return PersistentComponent.class.isAssignableFrom(type) || persistentTypes.contains(type);
    }

    @Override
    protected void changed( Class type ) {
        if( type == null || isPersistent(type) ) {
            dirty = true;
        }
    }

    // Holds the monitor except while waiting, so saves never overlap
    private synchronized void saveLoop() {
        while( running ) {
            try {
                wait(saveDelay);
            } catch( InterruptedException e ) {
                break;
            }
            if( dirty ) {
                save();
            }
        }
    }

    private void load() {
        try( Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8) ) {
            JsonObject root = JsonParser.parseReader(in).getAsJsonObject();
            long maxId = 0;
            for( JsonElement e : root.getAsJsonArray("components") ) {
                JsonObject o = e.getAsJsonObject();
                String typeName = o.get("type").getAsString();
                EntityId id = new EntityId(o.get("entity").getAsLong());
                try {
                    Class type = Class.forName(typeName);
                    persistentTypes.add(type);  // stored once, so it stays stored
                    map(type).put(id, (EntityComponent)gson.fromJson(o.get("value"), type));
                    maxId = Math.max(maxId, id.getId());
                } catch( ClassNotFoundException ex ) {
                    log.warn("Skipping stored component of unknown type:" + typeName);
                }
            }
            for( JsonElement e : root.getAsJsonArray("strings") ) {
                strings.getStringId(e.getAsString(), true);
            }
            nextId.set(Math.max(root.get("nextId").getAsLong(), maxId + 1));
            dirty = false;
            log.info("Loaded entities from:" + file + " nextId:" + nextId.get());
        } catch( IOException | RuntimeException e ) {
            throw new RuntimeException("Error loading entities from:" + file, e);
        }
    }

    /** Writes the persistent state to a temp file and renames it over the store. */
    public synchronized void save() {
        dirty = false;
        JsonObject root = new JsonObject();
        root.addProperty("nextId", nextId.get());
        JsonArray strs = new JsonArray();
        for( int i = 0; strings.getString(i) != null; i++ ) {
            strs.add(strings.getString(i));
        }
        root.add("strings", strs);
        JsonArray list = new JsonArray();
        for( Map.Entry<Class, Map<EntityId, EntityComponent>> type : components.entrySet() ) {
            if( !isPersistent(type.getKey()) ) {
                continue;
            }
            for( Map.Entry<EntityId, EntityComponent> e : type.getValue().entrySet() ) {
                JsonObject o = new JsonObject();
                o.addProperty("entity", e.getKey().getId());
                o.addProperty("type", type.getKey().getName());
                try {
                    o.add("value", gson.toJsonTree(e.getValue(), type.getKey()));
                    list.add(o);
                } catch( RuntimeException ex ) {
                    log.error("Cannot store component:" + e.getValue(), ex);
                }
            }
        }
        root.add("components", list);
        Path tmp = new File(file.getPath() + ".tmp").toPath();
        try {
            Files.write(tmp, gson.toJson(root).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch( IOException e ) {
            dirty = true;
            log.error("Error saving entities to:" + file, e);
        }
    }

    /** Stops the save thread and saves. */
    @Override
    public void close() {
        synchronized( this ) {
            running = false;
            notifyAll();
        }
        try {
            saver.join(saveDelay + 1000);
        } catch( InterruptedException e ) {
            Thread.currentThread().interrupt();
        }
        save();
        super.close();
    }
}
