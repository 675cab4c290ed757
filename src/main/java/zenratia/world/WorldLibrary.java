/*
 * Manages a folder of saved worlds, where each world is a subdirectory ending in .world that holds
 * a world.info JSON file. The constructor creates the folder if needed and fills an in-memory list
 * by scanning it, and refreshList rebuilds that list from disk. New worlds are written through
 * createWorldInfo. The static load and store methods convert between WorldInfo objects and
 * pretty-printed UTF-8 JSON, rethrowing I/O errors as RuntimeException.
 */
package zenratia.world;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps track of the worlds stored in a library directory.
 */
public class WorldLibrary {

    static Logger log = LoggerFactory.getLogger(WorldLibrary.class);

    private File dir;
    private List<WorldInfo> worlds = new ArrayList<WorldInfo>();

    public WorldLibrary( File dir ) {
        this.dir = dir;
        if( !dir.exists() )
            dir.mkdirs();
        refreshList();
    }

    public void refreshList() {
        worlds.clear();
        // The extension check ignores case, so a directory named Old.WORLD is loaded too; plain
        // files and other directories are skipped.
        for( File f : dir.listFiles() ) {
            // Try and load it in.
            if( !f.isDirectory() || !f.getName().toLowerCase().endsWith(WorldInfo.DIR_EXTENSION) )
                continue;
            addWorld(f);
        }
    }

    /**
     * A read-only view over the live list, so it reflects later refreshes.
     */
    public List<WorldInfo> getWorlds() {
        return Collections.unmodifiableList(worlds);
    }

    public WorldInfo createWorldInfo( String name, long seed ) {
        if( !dir.exists() )
            dir.mkdirs();
        // For example, name Home gives library/Home.world/world.info. The new info is not added to
        // the in-memory list until refreshList runs.
        File worldDir = new File(dir, name + WorldInfo.DIR_EXTENSION);
        File infoFile = new File(worldDir, WorldInfo.WORLD_INFO_FILE);
        WorldInfo info = new WorldInfo(name, seed);
        if( !worldDir.exists() )
            worldDir.mkdirs();
        // An existing world.info of the same name is overwritten.
        store(info, infoFile);
        // Assigning the folder here lets later calls to store(WorldInfo) and getFile resolve
        // inside the new world directory.
        info.setDirectory(worldDir);
        return info;
    }

    protected void addWorld( File worldDir ) {
        File infoFile = new File(worldDir, WorldInfo.WORLD_INFO_FILE);
        WorldInfo info = loadWorldInfo(infoFile);
        worlds.add(info);
    }

    public WorldInfo loadWorldInfo( String worldDir ) {
        File f = new File(worldDir);
        // A relative path that does not exist under the working directory is tried again under the
        // library folder. Absolute paths are used as given, and null is returned if neither
        // location exists.
        if( !f.isAbsolute() && !f.exists() )
            f = new File(dir, worldDir);

        if( !f.exists() )
            return null;

        File infoFile = new File(f, WorldInfo.WORLD_INFO_FILE);

        return loadWorldInfo(infoFile);
    }

    public static WorldInfo loadWorldInfo( File f ) {
        // Accepts either a world folder or its world.info file; the directory becomes the
        // canonical parent of the info file, so later saves go back to the same place.
        if( f.isDirectory() )
            f = new File(f, WorldInfo.WORLD_INFO_FILE);
        GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
        Gson gson = gsonBuilder.create();
        try {
            String json = Files.toString(f, Charsets.UTF_8);
            WorldInfo info = gson.fromJson(json, WorldInfo.class);
            info.setDirectory(f.getCanonicalFile().getParentFile());
            return info;
        } catch( IOException e ) {
            throw new RuntimeException("Error loading:" + f, e);
        }
    }

    public static void store( WorldInfo worldInfo ) {
        File f = worldInfo.getDirectory();
        if( f == null )
            throw new IllegalArgumentException("WorldInfo has no directory set:" + worldInfo);
        store(worldInfo, f);
    }

    public static void store( WorldInfo worldInfo, File f ) {
        // A directory becomes its world.info path; any other path is written as the JSON file
        // itself, replacing its existing content.
        if( f.isDirectory() )
            f = new File(f, WorldInfo.WORLD_INFO_FILE);
        GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
        Gson gson = gsonBuilder.create();
        try {
            log.info("Storing:" + f);
            String json = gson.toJson(worldInfo);
            Files.write(json, f, Charsets.UTF_8);
        } catch( IOException e ) {
            throw new RuntimeException("Error storing:" + f, e);
        }
    }

}
