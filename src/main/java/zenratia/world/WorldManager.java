/*
 * Builds a playable world from a WorldInfo and owns it until close. initialize loads mod
 * definitions and checks or records the terrain fractal hash. It opens an SQL entity store if none
 * was passed in, then fixes a spawn point and a world entity, saving each new value back through
 * WorldLibrary.store. Next it reconciles the world's block and fluid sets with the bundled global
 * sets and chains tile functions and column database layers into a DefaultWorld. Last it rebuilds
 * a fixed claim area with four corner markers around the spawn. loadWorld and createWorld
 * construct a manager and run initialize, so most getters return null on a manager that has not
 * been initialized.
 */
package zenratia.world;

import com.simsilica.bpos.LargeGridCell;
import com.simsilica.bpos.LargeObject;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.es.ObservableEntityData;
import com.simsilica.es.PersistentEntityData;
import com.simsilica.es.sql.SqlEntityData;
import com.simsilica.ext.mphys.Gravity;
import com.simsilica.ext.mphys.Impulse;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.FluidTypeIndex;
import com.simsilica.mblock.IntCombiner;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.db.CellArrayStorage;
import com.simsilica.mblock.io.BlockTypeData;
import com.simsilica.mblock.io.FluidTypeData;
import com.simsilica.mod.ModManager;
import com.simsilica.mworld.CellGenType;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.base.DefaultWorld;
import com.simsilica.mworld.db.ColumnDb;
import com.simsilica.mworld.db.ColumnPostProcessor;
import com.simsilica.mworld.db.DefaultCellArrayStorage;
import com.simsilica.mworld.db.GeneratedColumnDb;
import com.simsilica.mworld.db.InitialSunlightProcessor;
import com.simsilica.mworld.db.InternalLightingProcessor;
import com.simsilica.mworld.db.LightingPostProcessor;
import com.simsilica.mworld.db.MaskPostProcessor;
import com.simsilica.mworld.db.ObservableColumnDb;
import com.simsilica.mworld.db.ObservableColumnDbAdapter;
import com.simsilica.mworld.db.PostProcColumnDb;
import com.simsilica.mworld.tile.ColumnStates;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImageDb;
import com.simsilica.mworld.tile.TerrainImageManager;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.TerrainTypeFunction;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileBasedColumnGenerator;
import com.simsilica.mworld.tile.TileColumnProcessor;
import com.simsilica.mworld.tile.TileFunction;
import com.simsilica.mworld.tile.TileManager;
import com.simsilica.mworld.tile.insert.ApplyInsertsFunction;
import com.simsilica.mworld.tile.insert.InsertColumnProcessor;
import com.simsilica.mworld.tile.insert.InsertLayer;
import com.simsilica.mworld.tile.insert.InsertLayerDb;
import com.simsilica.mworld.tile.insert.InsertLayerProtocol;
import com.simsilica.mworld.tile.morph.ApplyMorphologyFunction;
import com.simsilica.mworld.tile.morph.BoxFill;
import com.simsilica.mworld.tile.morph.BoxFillProtocol;
import com.simsilica.mworld.tile.morph.MorphologyColumnProcessor;
import com.simsilica.mworld.tile.morph.MorphologyLayerDb;
import com.simsilica.mworld.tile.morph.MorphologyLayerProtocol;
import com.simsilica.mworld.tile.morph.SphereFill;
import com.simsilica.mworld.tile.morph.SphereFillProtocol;
import com.simsilica.mworld.tile.pc.PointCloudManager;
import com.simsilica.mworld.tile.tree.TreeColumnProcessor;
import com.simsilica.mworld.tile.tree.TreeLayerDb;
import com.simsilica.mworld.tile.tree.TreeLayerProtocol;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;

import javax.imageio.ImageIO;

import zenratia.GameConstants;
import zenratia.es.ClaimArea;
import zenratia.es.ClaimMarker;
import zenratia.es.ClaimType;
import zenratia.es.ContainedIn;
import zenratia.es.ObjectName;
import zenratia.es.ObjectTypeInfo;
import zenratia.es.OwnedBy;
import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;
import zenratia.world.river.RiverSection;
import zenratia.world.river.RiverSectionProtocol;
import zenratia.world.river.RiverTileFunction;
import zenratia.world.town.TestBlockRegistry;
import zenratia.world.town.TownTestTileFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the world pieces built by initialize. Accessors such as getWorld, getPhysicalWorld and
 * getCellArrayStorage return null until initialize has run.
 */
public class WorldManager {

    static Logger log = LoggerFactory.getLogger(WorldManager.class);

    private WorldInfo info;

    /**
     * Set by initialize from the world seed. getElevation, spawn calculation, claim corners, tree
     * generation and the preview image all read terrain height from it.
     */
    private WorldFractal worldFractal;

    private DefaultWorld world;
    private TileManager tileManager;
    private TreeLayerDb treeDb;
    private MorphologyLayerDb morphDb;
    private InsertLayerDb insertDb;

    /**
     * Either supplied by the caller or created by initialize as SQL-backed entity data. Every
     * entity lookup in this class goes through it.
     */
    private ObservableEntityData ed;
    /**
     * Only set when initialize opened the entity data itself, so close never shuts down entity
     * data that a caller passed in.
     */
    private boolean closeEntityData;
    /**
     * Assigned in initialize, either to a freshly created entity or to the id stored in WorldInfo.
     * findWorldItems filters on it, so the claim lookup must come after this assignment.
     */
    private EntityId worldEntity;
    private ModManager modManager;

    /**
     * Column store with only mask post-processing applied, below the lighting layers. It is kept
     * separately so the physical world reads columns without lighting data.
     */
    private ColumnDb rawColDb;
    private PhysicalWorld physWorld;

    private CellArrayStorage cellArrayDb;

    /**
     * Passing null entity data makes initialize open and later close its own SQL store under the
     * world directory.
     */
    public WorldManager( WorldInfo info ) {
        this(info, null);
    }

    /**
     * Only stores the arguments and creates the ModManager. No world, database or fractal exists
     * until initialize runs.
     */
    public WorldManager( WorldInfo info, ObservableEntityData ed ) {
        this.info = info;
        this.ed = ed;
        this.modManager = new ModManager();
    }

    public WorldInfo getInfo() {
        return info;
    }

    public World getWorld() {
        return world;
    }

    /**
     * Returns the PhysicalWorld built on rawColDb, which sees masked but unlit columns, unlike
     * getWorld.
     */
    public World getPhysicalWorld() {
        return physWorld;
    }

    /**
     * Reads the id from WorldInfo rather than the worldEntity field. It returns null until a world
     * entity id has been stored there.
     */
    public EntityId getWorldEntity() {
        Long id = info.getWorldEntity();
        return id == null ? null : new EntityId(id.longValue());                
    }

    public CellArrayStorage getCellArrayStorage() {
        return cellArrayDb;
    }

    public ModManager getModManager() {
        return modManager;
    }

    /**
     * Floors the fractal height to a whole block and maps exactly 0 to 1. For example, 2.7 gives
     * 2, 0.4 floors to 0 and is returned as 1, and -0.3 floors to -1 and stays -1.
     */
    public int getElevation( int x, int z ) {
        double elevation = worldFractal.getElevation(x, z);

        // Wouldn't want to be right on 0 by accident
        int e = (int)Math.floor(elevation);
        if( e == 0 ) e = 1;        
        return e;
    }

    public ObservableEntityData getEntityData() {
        return ed;
    }

    /**
     * Matches entities whose Name component field equals the given string exactly. This needs ed
     * to be set, so it is only usable after construction with entity data or after initialize.
     */
    public EntityId findNamedEntity( String name ) {
        ComponentFilter filter = Filters.fieldEquals(Name.class, "name", name);
        return ed.findEntity(filter, Name.class);
    }

    /**
     * Returns null when the entity has no Name component.
     */
    public String getName( EntityId entity ) {
        Name name = ed.getComponent(entity, Name.class);
        return name == null ? null : name.getName();
    }

    /**
     * Returns entities whose ContainedIn container is the world entity and that also carry all of
     * the given component types. Results depend on worldEntity, which initialize assigns.
     */
    public Set<EntityId> findWorldItems( Class<? extends EntityComponent>... types ) {
        ComponentFilter filter = Filters.fieldEquals(ContainedIn.class, "container", worldEntity);
        return ed.findEntities(filter, types);
    }

    /**
     * Steps run in a required order. Mods and fractal come first, then the entity data, then the
     * spawn and world entity. The blockset and fluidset indexes must be built before block ids are
     * looked up. All tile functions are registered before the layer databases initialize and
     * before DefaultWorld is built.
     */
    protected void initialize() {

        // All of the manager stuff... could be moved to configuration later.
        modManager.loadFromResource("/zenratia/base-includes.json");
        modManager.loadFromResource("/zenratia/base-apis.json");
        modManager.loadFromResource("/zenratia/base-hooks-api.json");
        modManager.loadFromResource("/zenratia/objects/standard-objects.json");
        modManager.loadFromResource("/zenratia/property/base-property.json");
        modManager.loadFromResource("/zenratia/base-accounts.json");

        // Get the fractal
        worldFractal = WorldFractalFactory.createSample(info.getSeed());
        // The first run records the fractal's hash in WorldInfo. Later runs only log a warning on
        // a mismatch and continue with the current fractal.
        if( info.getFractalHash() == null ) {
            log.info("Resetting fractal hash...");        
            info.setFractalHash(worldFractal.getFractalHash());
            WorldLibrary.store(info);
        } else {
            log.info("Checking fractal hash...");        
            if( info.getFractalHash().longValue() != worldFractal.getFractalHash() ) {
                log.warn("Current world fractal does not match stored world data.");
            }
        }
        
        // Opens a store only when none was supplied; closeEntityData marks that this manager owns
        // it. Any failure, including marking persistent types, is rethrown unchecked and stops
        // initialization.
        if( ed == null ) {
            try {
                log.info("DB URI:" + info.getFile("entities").toURI().toString());
                ed = new SqlEntityData(info.getFile("entities"), 1000L);
                closeEntityData = true;
                setupPersistentComponents((PersistentEntityData)ed);
            } catch( Exception e ) {
                throw new RuntimeException("Error starting entity database", e);
            }
        }

        // If there is no spawn point then we need to calculate one
        if( info.getSpawnPoint() == null ) {
            log.warn("World is missing spawn location:" + info);            
            // The calculated point gets its height replaced by the floored terrain elevation plus
            // one. For example, elevation 63.8 floors to 63 and gives spawn.y 64.
            Vec3d spawn = WorldUtils.findSpawn(worldFractal);
            log.info("Calculated spawn:" + spawn);
            
            spawn.y = getElevation((int)spawn.x, (int)spawn.z);
            spawn.y += 1.0;
            info.setSpawnPoint(spawn);
            WorldLibrary.store(info);           
        }
        
        // Runs only once per world, because the new id is stored in WorldInfo. Later loads take
        // the else branch and reuse that id.
        if( info.getWorldEntity() == null ) {
            // Create the world entity object
            Random rand = new Random(info.getSeed());
            // The Random is seeded with the world seed, so a given seed always yields the same age
            // of 400 to 499 years, since nextInt(100) returns 0 to 99.
            int worldYears = 400 + rand.nextInt(100);
            int months = 0;
            WorldTime wt = new WorldTime(worldYears, months, 0);
            log.info("Generating world time offset:" + wt.asFullString() + "  realNanos:" + wt.getRealTimeNanos());
           
            worldEntity = ed.createEntity();
        
            ed.setComponent(worldEntity, new WorldAge(wt.getRealTimeNanos()));
            ed.setComponent(worldEntity, new Name(info.getName()));
            ed.setComponent(worldEntity, new WorldSeed(info.getSeed()));
            
            info.setWorldEntity(worldEntity.getId());
            WorldLibrary.store(info);
        } else {
            worldEntity = new EntityId(info.getWorldEntity());        
        }
        
        // Manage the blockset and fluidset data.  The data files stored
        // in the world directory start as a copy of the global set and
        // are upgraded by the last used version of the global set.
        try {
            // Reconciles three files: the world's own blockset, a snapshot of the global set it
            // was last upgraded from, and the index file. With no local set, the global set is
            // copied and all three are written. With a local set, it is upgraded when the snapshot
            // is missing or when update on the snapshot reports a change.
            BlockTypeData global = BlockTypeData.load("/blocks.bset");
            if( global == null ) {
                // A missing bundled blockset is fatal, because every block id lookup below depends
                // on it.
                throw new RuntimeException("No base blockset data found for resource: blocks.bset");         
            }
            File bsetFile = info.getFile("blocks.bset");
            File lastBsetFile = info.getFile("last-global-blocks.bset");
            BlockTypeData local = BlockTypeData.load(bsetFile);
            boolean changed = false;
            if( local == null ) {
                // Just copy the static version over
                log.info("Initializing world blockset file.");                
                local = global;
                changed = true;
            } else {
                log.info("Checking for blockset upgrades.");                
                BlockTypeData lastGlobal = BlockTypeData.load(lastBsetFile);
                if( lastGlobal != null ) {
                    // Try to update
                    log.info("Comparing global blockset snapshot...");
                    changed = lastGlobal.update(global);
                } else {
                   changed = true; // just update it to latest
                }
                if( changed ) {
                    // Merge
                    log.info("Upgrading local version to latest global...");                    
                    local.update(global);
                }
            }
            if( changed ) {
                log.info("Storing world blockset:" + bsetFile);
                BlockTypeData.store(local, bsetFile);
                log.info("Storing global blockset snapshot:" + lastBsetFile);
                BlockTypeData.store(global, lastBsetFile);
                
                // Write the latest index file
                File indexFile = info.getFile("block.index");
                log.info("Writing block.index:" + indexFile);
                local.writeIndex(indexFile);
            }

            // The index is always rebuilt from the world's local set, whether or not anything
            // changed. Block ids therefore follow this world's data, not the bundled file.
            BlockTypeIndex.reset();
            BlockTypeIndex.initialize(local);
        } catch( IOException e ) {
            throw new RuntimeException("Error initializing world blockset", e);
        }

        // Basically do the same thing for the fluidset
        try {
            // Same three-file reconciliation as the blockset: local fluidset, last global
            // snapshot, and fluid.index. The index is rebuilt from the local set each time.
            FluidTypeData global = FluidTypeData.load("/fluids.fset");
            if( global == null ) {
                throw new RuntimeException("No base fluidset data found for resource: fluids.fset");         
            }
            File fsetFile = info.getFile("fluids.fset");
            File lastFsetFile = info.getFile("last-global-fluids.fset");
            FluidTypeData local = FluidTypeData.load(fsetFile);
            boolean changed = false;
            if( local == null ) {
                // Just copy the static version over
                log.info("Initializing world fluidset file.");                
                local = global;
                changed = true;
            } else {
                log.info("Checking for fluidset upgrades.");                
                FluidTypeData lastGlobal = FluidTypeData.load(lastFsetFile);
                if( lastGlobal != null ) {
                    // Try to update
                    log.info("Comparing global fluidset snapshot...");
                    changed = lastGlobal.update(global);
                } else {
                   changed = true; // just update it to latest
                }
                if( changed ) {
                    // Merge
                    log.info("Upgrading local version to latest global...");                    
                    local.update(global);
                }
            }
            if( changed ) {
                log.info("Storing world fluidset:" + fsetFile);
                FluidTypeData.store(local, fsetFile);
                log.info("Storing global fluidset snapshot:" + lastFsetFile);
                FluidTypeData.store(global, lastFsetFile);
                
                // Write the latest index file
                File indexFile = info.getFile("fluid.index");
                log.info("Writing fluid.index:" + indexFile);
                local.writeIndex(indexFile);
            }

            FluidTypeIndex.reset();
            FluidTypeIndex.initialize(local);
        } catch( IOException e ) {
            throw new RuntimeException("Error initializing world fluidset", e);
        }
        
        // For quick lookups, get the block type IDs for the basic types
        int sandType = BlockTypeIndex.findType(new BlockName("sand", "cube"), 1);
        int dirtType = BlockTypeIndex.findType(new BlockName("dirt", "cube"), 1);
        int grassType = BlockTypeIndex.findType(new BlockName("grass", "cube"), 1);
        int stoneType = BlockTypeIndex.findType(new BlockName("stone", "cube"), 1);

        // Handle converting block type IDs to terrain types for inserts
        TerrainTypeFunction insertTypeFunction = new TerrainTypeFunction() {
            public int apply( int rawType, int blockType ) {
                if( blockType == sandType ) {
                    return TerrainTypes.TYPE_SAND;
                } else if( blockType == dirtType ) {
                    return TerrainTypes.TYPE_DIRT;
                } else if( blockType == grassType ) {
                    return TerrainTypes.TYPE_DIRT | TerrainTypes.FOLIAGE1;
                } else if( blockType == stoneType ) {
                    return TerrainTypes.TYPE_STONE1;
                }
                return -1;
            }            
        };
        
        // Handle converting block type IDs to terrain types for images
        final int TERRAIN_BITS = CellGenType.Terrain.getBits();
        // Uses the same mapping as insertTypeFunction, but first rejects any raw type whose
        // generation bits are not the Terrain bits, returning -1. TerrainImageManager uses it to
        // refresh terrain images from columns.
        TerrainTypeFunction imageTypeFunction = new TerrainTypeFunction() {
            public int apply( int rawType, int blockType ) {
                // Only insert terrain base types into the images
                int typeBits = CellGenType.getTypeBits(rawType);
                if( typeBits != TERRAIN_BITS ) {
                    return -1;
                }
                if( blockType == sandType ) {
                    return TerrainTypes.TYPE_SAND;
                } else if( blockType == dirtType ) {
                    return TerrainTypes.TYPE_DIRT;
                } else if( blockType == grassType ) {
                    return TerrainTypes.TYPE_DIRT | TerrainTypes.FOLIAGE1;
                } else if( blockType == stoneType ) {
                    return TerrainTypes.TYPE_STONE1;
                }
                return -1;
            }            
        };

        // Handles combining existing terrain types with newly mined or newly
        // placed terrain types.  If the types don't make sense to merge then
        // it just replaces the existing one.
        IntCombiner typeMerge = new IntCombiner() {
            // A new type of -1 reduces the existing value to its base type, removing foliage. A
            // sand base type returns -2. For dirt, a new plain DIRT replaces the existing value,
            // so grass over dirt becomes DIRT, while DIRT|FOLIAGE1 leaves the existing value as
            // is. Any other new type simply replaces the existing one.
            public int apply( int existing, int type ) {
                if( type == -1 ) {                
                    return TerrainTypes.getBaseType(existing);
                } 
                
                int baseType = TerrainTypes.getBaseType(type);
                if( baseType == TerrainTypes.TYPE_SAND ) {
                    return -2;
                } else if( baseType == TerrainTypes.TYPE_DIRT ) {
                    
                    // Return the base type without the foliage level
                    // when there is no foliage
                    int foliage = TerrainTypes.getFoliageLevel(type);
                    if( foliage == 0 ) {
                        existing = TerrainTypes.getBaseType(type);
                    }
                    return existing;                            
                } 
                    
                // Else just use the new type                        
                return type;                        
            }            
        };
        
        // Handles combining existing cube block assignments with newly
        // added block assignments.  Sand never replaces an existing block,
        // dirt and grass only fill empty cells, and everything else wins.
        IntCombiner blockMerge = new IntCombiner() {
            // Compares only the MaskUtils type part but returns the raw values, so the mask bits
            // of the winning side survive. For example, sand over stone keeps stone, anything into
            // an empty cell wins, empty over anything keeps the existing block, dirt or grass over
            // stone keeps stone, and stone over dirt takes stone.
            public int apply( int rawExisting, int rawType ) {
                int existing = MaskUtils.getType(rawExisting);
                int type = MaskUtils.getType(rawType);
                
                if( type == sandType && existing != 0 ) {
                    return rawExisting;
                } else if( existing == 0 ) {
                    return rawType;
                } else if( type == 0 ) {
                    return rawExisting;
                } else if( type == dirtType || type == grassType ) {
                    if( existing == 0 ) {
                        return rawType;
                    }
                    return rawExisting;
                }
         
                // Else just use the new type                        
                return rawType;        
            }            
        };
        
        // A single tile.db directory is shared by the terrain image store and the morphology,
        // insert and tree layer databases.
        File tileRoot = info.getFile("tile.db");        
        TerrainImageDb terrainImageDb = new TerrainImageDb(tileRoot);
        this.tileManager = new TileManager(terrainImageDb);
        tileManager.addTileFunction(new FractalTerrainImageGenerator2(worldFractal));

        // This will give us block types that are valid 
        // for the client world renderer
        TestBlockRegistry blocksFunction = new TestBlockRegistry();

        // Create the morphology database
        morphDb = new MorphologyLayerDb(tileRoot, new MorphologyLayerProtocol());
        // Every morphology shape that can be stored in the layer needs its protocol registered
        // before the database is initialized, so boxes, spheres and river sections can be read and
        // written.
        morphDb.getProtocol().registerProtocol(BoxFill.class, 
                                                new BoxFillProtocol());
        morphDb.getProtocol().registerProtocol(SphereFill.class, 
                                                new SphereFillProtocol());
        morphDb.getProtocol().registerProtocol(RiverSection.class, 
                                                new RiverSectionProtocol());
        
        // Create the insert database
        insertDb = new InsertLayerDb(tileRoot, new InsertLayerProtocol());
  
        // Reconstruction of world images from inserts and morphologies        
        tileManager.addTileFunction(Resolution.High,   
                                    morphDb.getLoadFunction(),
                                    new RiverTileFunction(),
                                    new ApplyMorphologyFunction());

        // For high resolution tiles this loads the stored insert layer, adds the town test inserts
        // around the spawn point, and applies them with insertTypeFunction and typeMerge. The
        // spawn point must already be set, which the earlier spawn step ensures.
        tileManager.addTileFunction(Resolution.High,   
                                    insertDb.getLoadFunction(),
                                    new TownTestTileFunction(blocksFunction, info.getSpawnPoint()),
                                    new ApplyInsertsFunction(blocksFunction, insertTypeFunction, typeMerge));

        // Create tree database
        treeDb = new TreeLayerDb(tileRoot, new TreeLayerProtocol());
  
        // Tree creation - turning raw materials into static block data. 
        tileManager.addTileFunction(Resolution.High,   
                                    treeDb.getLoadFunction(),
                                    new TreeGenerator(worldFractal));
             
        // Persisting generated images for high-res
        tileManager.addTileFunction(Resolution.High,   
                                    treeDb.getSaveFunction());
        // Save functions are registered after the load and generate chains for each layer, and the
        // terrain image save function is added last without a resolution.
        tileManager.addTileFunction(Resolution.High,   
                                    morphDb.getSaveFunction());
        tileManager.addTileFunction(Resolution.High,   
                                    insertDb.getSaveFunction());
        tileManager.addTileFunction(terrainImageDb.getSaveFunction());
 
        // Need an area claim on the spawn point
        EntityId claim = null;
        // Takes the first world item that has a ClaimArea and stops there. The result comes from a
        // Set, so with several claims the one chosen is not defined.
        for( Iterator<EntityId> i = findWorldItems(ContainedIn.class, ClaimArea.class).iterator(); i.hasNext(); ) {
            EntityId child = i.next();
            log.info("Found claim:" + child);
            claim = child;
            break;
        } 
        // With no claim found, a new entity is created. With an existing claim, every entity whose
        // ClaimMarker points to it is removed first, so markers are rebuilt on each load instead
        // of piling up.
        if( claim == null ) {
            log.info("**** Creating spawn tower claim area ***");
            claim = ed.createEntity();
        } else {
            ComponentFilter filter = Filters.fieldEquals(ClaimMarker.class, "claim", claim);
            for( EntityId child : ed.findEntities(filter, ClaimMarker.class) ) {
                ed.removeEntity(child);
            }
        }

        // The spawn is floored to a block, then centered in that block horizontally. For example,
        // spawn (100.7, 64, -3.2) gives center (100, 64, -4) and pos (100.5, 64, -3.5).
        Vec3i center = info.getSpawnPoint().floor();        
        Vec3d pos = center.toVec3d().addLocal(.5, 0, .5);
        
        // Use a fixed area around the spawn point
        Vec3i min = center.subtract(10, 0, 10);
        // The corners sit 10 blocks from the center on x and z, and each takes its own terrain
        // height. Center (100, _, -4) gives min (90, _, -14) and max (110, _, 6).
        min.y = getElevation(min.x, min.z);
        Vec3i max = center.add(10, 0, 10);
        max.y = getElevation(max.x, max.z);               
 
        // setComponents writes the claim's full component set again on every run. The ContainedIn
        // link to the world entity is what lets findWorldItems find this claim on the next load.
        ed.setComponents(claim, new Name("En'dael"),
                        ObjectName.create("Claim Area", ed),
                        ObjectTypeInfo.create("Claim", ed),
                        new SpawnPosition(GameConstants.PHYSICS_GRID, pos),
                        new LargeGridCell(GameConstants.LARGE_OBJECT_GRID.worldToId(pos)),
                        new ClaimArea(min, center.add(10, 0, 10)),
                        ClaimMarker.create(claim, "/Models/symbols/property-marker.blocks", ed),
                        new ContainedIn(worldEntity, worldEntity, 0, 0),
                        new OwnedBy(worldEntity),
                        ClaimType.createStandard((byte)1, null));
                        
        // Stick some markers down there to show the property
        // line.
        Vec3d offset = new Vec3d(.5, 0, .5);
        // The four corner markers are new entities on each run and are tied to the claim through
        // ClaimMarker. The offset centers each one in its corner block.
        ed.setComponents(ed.createEntity(), new Name("En'dael Corner Marker"),
                        ObjectTypeInfo.create("CornerMarker", ed),
                        ClaimMarker.create(claim, "/Models/symbols/property-corner.blocks", ed),
                        new SpawnPosition(GameConstants.PHYSICS_GRID, offset.add(min)));
        ed.setComponents(ed.createEntity(), new Name("En'dael Corner Marker"),
                        ObjectTypeInfo.create("CornerMarker", ed),
                        ClaimMarker.create(claim, "/Models/symbols/property-corner.blocks", ed),
                        new SpawnPosition(GameConstants.PHYSICS_GRID, offset.add(max)));
        // The two mixed corners, (min.x, max.z) and (max.x, min.z), reuse v and get their own
        // terrain height before each marker is placed.
        Vec3i v = new Vec3i();
        v.set(min.x, 0, max.z);
        v.y = getElevation(v.x, v.z);
        ed.setComponents(ed.createEntity(), new Name("En'dael Corner Marker"),
                        ObjectTypeInfo.create("CornerMarker", ed),
                        ClaimMarker.create(claim, "/Models/symbols/property-corner.blocks", ed),
                        new SpawnPosition(GameConstants.PHYSICS_GRID, offset.add(v)));
        v.set(max.x, 0, min.z);
        v.y = getElevation(v.x, v.z);
        ed.setComponents(ed.createEntity(), new Name("En'dael Corner Marker"),
                        ObjectTypeInfo.create("CornerMarker", ed),
                        ClaimMarker.create(claim, "/Models/symbols/property-corner.blocks", ed),
                        new SpawnPosition(GameConstants.PHYSICS_GRID, offset.add(v)));
       
        // A filesystem-based column database
        File worldDb = info.getFile("world.db");

        // This processor combines the results of all of the previously registered
        // tile processors.        
        int leafCount = 21;        
        // For each column id, builds the data from the tile manager by running base terrain,
        // morphology, inserts merged with blockMerge, and trees, in that order.
        Function<ColumnId, ColumnData> colGenerator
                                                        = new TileBasedColumnGenerator(tileManager, leafCount,
                                                                new BaseColumnProcessor(worldFractal, tileManager),
                                                                new MorphologyColumnProcessor(),
                                                                new InsertColumnProcessor(blocksFunction, blockMerge, null),
                                                                new TreeColumnProcessor());

        // If the column doesn't exist in the database then use the generator to
        // load it.        
        ColumnDb cdb = new GeneratedColumnDb(worldDb, colGenerator);
                
        // Always call post-process steps whether loaded or generated.
        // And keep a raw copy for the physical world.
        rawColDb = cdb 
                = new PostProcColumnDb(cdb, new MaskPostProcessor());
                             
        // The physical world reads rawColDb, below the lighting layers added next.
        physWorld = new PhysicalWorld(rawColDb, 672);

        // Each lighting step wraps the one before it: initial sunlight, then internal lighting,
        // then general lighting. The world sees columns only after all three.
        cdb = new PostProcColumnDb(cdb, new InitialSunlightProcessor());        
        cdb = new PostProcColumnDb(cdb, new InternalLightingProcessor());        
        cdb = new PostProcColumnDb(cdb, new LightingPostProcessor());

        // Add an observable layer ABOVE the post processing so that we
        // have a record of changes.
        ObservableColumnDb colDb = new ObservableColumnDbAdapter(cdb);
        
        // Builds terrain images from the observable, lit column store, using imageTypeFunction to
        // choose which block types appear in them.
        TerrainImageManager terrainImageManager 
                = new TerrainImageManager(tileRoot, terrainImageDb, colDb, tileManager, imageTypeFunction);
        
        // Let's create a cloud 
        PointCloudManager pointCloudManager 
                = new PointCloudManager(tileRoot, colDb, tileManager, terrainImageManager) {
        
                    // Marks every active insert bin of the high resolution tile dirty. It returns
                    // true when at least one markDirty call reported a change, and in that case
                    // the tile's high resolution terrain image is requested again first.
                    protected boolean initializeStates( TileId id, ColumnStates states ) {
                        // Mark every active insert bin dirty so that the changed
                        // ones get recorded.
                        boolean changed = false;
                        
                        // The tile is expected to carry an InsertLayer, which the high resolution
                        // insert load function registered above provides.
                        Tile tile = getTileManager().getTile(id, Resolution.High);
                                        
                        InsertLayer inserts = tile.get(InsertLayer.class);
                        if( log.isTraceEnabled() ) {
                            log.trace("PointCloud total active morph bins:" + inserts.getActiveBinIds().size());
                        }
                        for( Short s : inserts.getActiveBinIds() ) {
                            if( states.markDirty(s) ) changed = true;
                        }
                        
                        if( changed ) {
                            // Refresh the terrain image for this tile
                            terrainImageManager.getTerrainImage(id, TerrainImageType.Terrain, Resolution.High);
                        }
                        return changed;
                    }        
                };

        // Maps point types to terrain image types
        pointCloudManager.setPointIndexFunction(new PointTypeMapping());
 
        // Blueprint cell arrays are stored in the world's blueprints directory and exposed through
        // getCellArrayStorage.
        cellArrayDb = new DefaultCellArrayStorage(info.getFile("blueprints"));
 
        // Finally, the DefaultWorld which uses all of the components above.
        treeDb.initialize();
        // The three layer databases are initialized only after their protocols and tile functions
        // are set up, and before DefaultWorld is created and initialized.
        morphDb.initialize();
        insertDb.initialize();
        
        // The world is built over the observable layer, so changes that pass through it are seen
        // above all post-processing.
        world = new DefaultWorld((ColumnDb)colDb, tileManager, 
                                 terrainImageManager, pointCloudManager,                                  
                                 672);
        world.initialize();
   
        // Publish the existence of these objects
        modManager.setGlobalBinding("world", world);
    }

    /**
     * Only called for SQL entity data this manager created. It marks the grid cell, large object
     * and physics component types persistent before any entities are written here.
     */
    protected void setupPersistentComponents( PersistentEntityData ped ) {
        ped.markPersistentType(LargeGridCell.class);
        ped.markPersistentType(LargeObject.class);
 
        ped.markPersistentType(Gravity.class);
        ped.markPersistentType(Impulse.class);
        ped.markPersistentType(Mass.class);
    }
    
    /**
     * Dereferences the world and layer databases directly, so it requires a completed initialize.
     * The world is terminated before the layer databases, and entity data is closed only when this
     * manager opened it.
     */
    public void close() {
        world.terminate();
        treeDb.terminate();
        morphDb.terminate();
        insertDb.terminate();
        if( closeEntityData ) {
            ed.close();
        }
    }
    
    /**
     * Opens an existing world: construct, then initialize, which fills in any missing stored
     * values.
     */
    public static WorldManager loadWorld( WorldInfo info ) {
        WorldManager result = new WorldManager(info);
        result.initialize();
        return result;
    }

    /**
     * Creates a world like loadWorld and then renders a preview centered on the spawn. The square
     * side is 256 * 256 = 65536 units, so spawn x = 1000 gives corner x = 1000 - 32768 = -31768.
     */
    public static WorldManager createWorld( WorldInfo info ) {
        WorldManager result = new WorldManager(info);
        result.initialize();
        
        Vec3d spawn = info.getSpawnPoint();
        
        // Generate a preview
        log.info("Generating preview image...");
        double previewSize = 256 * 256; // 64K world units        
        Vec3d corner = spawn.subtract(previewSize * 0.5, 0, previewSize * 0.5);
        BufferedImage image = WorldUtils.createMapImage(result.worldFractal, 512, corner.x, corner.z, previewSize);
        try {
            File imgFile = info.getFile("preview.png");
            ImageIO.write(image, "png", imgFile);
        } catch( IOException e ) {
            throw new RuntimeException("Error generating preview", e);
        }
        // Stores WorldInfo again after the preview file has been written.
        WorldLibrary.store(info);
        
        return result;
    }
}
