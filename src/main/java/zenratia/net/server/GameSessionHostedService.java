/*
 * Hosts one game session per logged-in player on the server. start() registers the player
 * commands, interns command and action names as string IDs, and makes sure the world-owned default
 * blueprints exist. When a login hands over a character, startHostingOnConnection builds a
 * GameSessionImpl and stores it on the connection. The session sets up the avatar, its backpack,
 * items, build wand, action environment and blueprint copies, and is shared to the client over
 * RMI. It then starts Ethereal and chat hosting for that connection. Client calls on the session
 * are routed into the command system, the action environment, cell array storage and blueprint
 * saving, until stopHostingOnConnection closes the session and removes it.
 */
package zenratia.net.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rmi.RmiRegistry;
import com.simsilica.action.ActionContext;
import com.simsilica.action.ActionEnvironment;
import com.simsilica.action.ObjectType;
import com.simsilica.action.ObjectTypeRegistry;
import com.simsilica.action.Option;
import com.simsilica.action.PromptProvider;
import com.simsilica.action.PromptType;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.bpos.net.BodyVisibility;
import com.simsilica.crig.es.AnimationConfig;
import com.simsilica.crig.es.LayerConfig;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.es.server.EntityDataHostedService;
import com.simsilica.es.server.HostedEntityData;
import com.simsilica.ethereal.EtherealHost;
import com.simsilica.event.EventBus;
import com.simsilica.event.PlayerEntityEvent;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.db.CellArrayStorage;
import com.simsilica.mblock.io.BlocksFileFormat;
import com.simsilica.mblock.phys.MBlockCollisionSystem;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.base.DefaultWorld;
import com.simsilica.mworld.io.CellArrayProtocol;
import com.simsilica.net.server.ChatHostedService;
import com.simsilica.sim.GameSystemManager;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import zenratia.GameConstants;
import zenratia.cmd.Command;
import zenratia.cmd.CommandSystem;
import zenratia.cmd.Context;
import zenratia.es.AttachedTo;
import zenratia.es.BlueprintInfo;
import zenratia.es.ContainedIn;
import zenratia.es.ContainerVolume;
import zenratia.es.Holding;
import zenratia.es.MovementInput;
import zenratia.es.ObjectName;
import zenratia.es.ObjectTypeInfo;
import zenratia.es.ObjectVolume;
import zenratia.net.BlueprintData;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;
import zenratia.shell.CommandShell;
import zenratia.shell.ShellService;
import zenratia.sim.Activator;
import zenratia.sim.PathRecorderSystem;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages game sessions for the logged in players.
 *
 */
public class GameSessionHostedService extends AbstractHostedConnectionService {

    /**
     * Also used by the static ActivatorImpl for its property debug logging.
     */
    static Logger log = LoggerFactory.getLogger(GameSessionHostedService.class);

    /**
     * Connection attribute key for the connection's GameSessionImpl; it is set in
     * startHostingOnConnection, read by getGameSession and cleared in stopHostingOnConnection.
     */
    private static final String ATTRIBUTE_SESSION = GameSessionHostedService.class.getName();
    /**
     * Connection attribute key for the player's CommandShell, stored by the GameSessionImpl
     * constructor so that the static getShell can find it from a bare connection.
     */
    private static final String ATTRIBUTE_SHELL = "playerShell";

    private GameSystemManager gameSystems;
    private EntityData ed;
    private CommandSystem<GameSessionImpl, EntityId> cmdProc;
    private RmiHostedService rmiService;

    /**
     * A copy-on-write list lets sessions be added and removed from connection threads while any
     * iteration works on a snapshot, with no locking.
     */
    private List<GameSessionImpl> players = new CopyOnWriteArrayList<GameSessionImpl>();
    
    /**
     * Filled by setupObjectTypes during start(); each session uses it for contexts and its action
     * environment, so no session may be hosted before start() has run.
     */
    private ObjectTypeRegistry<Activator, EntityId> objectTypes;
    private ObjectType<Activator, EntityId> wandType;

    /**
     * gameSystems must later supply the ObjectTypeRegistry, CommandSystem, WorldManager,
     * CellArrayStorage, ShellService, MPhysSystem, PathRecorderSystem, World and EntityData that
     * the rest of the class looks up.
     */
    public GameSessionHostedService( GameSystemManager gameSystems ) {
        this.gameSystems = gameSystems;
        
        // The game session service does NOT listen to every connection... only
        // the connections that get logged in successfully.  So this call will
        // disable any autohosting.
        setAutoHost(false);
    }
 
    /**
     * Returns the shell that a session's constructor stored for conn, or null when no session was
     * ever built for it.
     */
    public static CommandShell getShell( HostedConnection conn ) {
        return conn.getAttribute(ATTRIBUTE_SHELL);
    }
    
    /**
     * Called from start() after ed is set, and before the loop that walks the registry, because
     * that loop needs objectTypes.
     */
    protected void setupObjectTypes() {
        objectTypes = gameSystems.get(ObjectTypeRegistry.class);

        wandType = objectTypes.getType("BuildWand");

    }
 
    /**
     * Fails during initialization rather than on the first login, since every session shares
     * itself and looks up its client callback through RMI.
     */
    @Override   
    protected void onInitialize( HostedServiceManager serviceManager ) {
        
        // We need the RMI service to make our connection specific callbacks
        rmiService = getService(RmiHostedService.class);
        if( rmiService == null ) {
            throw new RuntimeException("GameSessionHostedService requires an RMI service.");
        }
    }

    @Override
    public void terminate( HostedServiceManager serviceManager ) {
        super.terminate(serviceManager);
    }

    /**
     * The order matters here: ed must be set before any string interning or blueprint creation,
     * and every command must be registered before the name-interning loop so that each one gets an
     * ID.
     */
    @Override
    public void start() {
        super.start();
        
        EntityDataHostedService eds = getService(EntityDataHostedService.class);
        if( eds == null ) {
            throw new RuntimeException("GameSessionHostedService requires an EntityDataHostedService");
        }
        this.ed = eds.getEntityData();

        // Command handlers receive a Context whose source is the calling GameSessionImpl, which is
        // how they echo back to the right player.
        cmdProc = gameSystems.get(CommandSystem.class);
        
        // Register the standard commands
        
        cmdProc.registerCommand("record", new RecordCommand());
        cmdProc.registerCommand("play", new PlayCommand());
        cmdProc.registerCommand("stop", new StopCommand());
        
        // One instance serves all four activate names, because execute() branches on the command
        // string it is passed.
        ActivateCommand activate = new ActivateCommand();
        cmdProc.registerCommand("activatePrimary", activate);
        cmdProc.registerCommand("activatePrimaryAlt", activate);
        cmdProc.registerCommand("activateSecondary", activate);
        cmdProc.registerCommand("activateSecondaryAlt", activate);
        
        // Make sure all of the command names have a string ID 
        for( String s : cmdProc.getCommandNames() ) {
            // Creating the ID now, with the create flag set, lets clients send the integer form,
            // which executeCommand(int, ...) turns back into a name with getString.
            ed.getStrings().getStringId(s, true);
        }
        
        // Look up the object types registry
        setupObjectTypes();
        
        // Make sure each type in the object type registry has all of its command
        // names covered.
        for( ObjectType<Activator, EntityId> type : objectTypes ) {
            // Action names get IDs too, so that runAction(target, int, ...) can resolve them.
            for( String s : type.getActionNames() ) {
                ed.getStrings().getStringId(s, true);
            }
        }
        
        // The default type is interned separately and guarded, because the registry may have no
        // default type.
        ObjectType<Activator, EntityId> defaultType = objectTypes.getDefaultType();
        if( defaultType != null ) {
            for( String s : defaultType.getActionNames() ) {
                ed.getStrings().getStringId(s, true);
            }
        }
        
        // Now we need to make sure we have some default blueprints around
        createDefaultBlueprint("Chair", "Chair", "/Models/objects/chair.blocks", false, 0.25);
        createDefaultBlueprint("Desk", "Desk", "/Models/objects/desk.blocks", true, 0.25);
        createDefaultBlueprint("Stool", "Stool", "/Models/objects/stool.blocks", false, 0.25);
        createDefaultBlueprint("Table", "Table", "/Models/objects/table.blocks", false, 0.25);
    }

    /**
     * Autohosting is turned off in the constructor, and a session cannot exist without a character
     * entity, so this form always throws.
     */
    public void startHostingOnConnection( HostedConnection conn ) {
        throw new UnsupportedOperationException("Autohosting not supported");
    } 

    /**
     * Called once a login has picked the character; that character also serves as the avatar.
     */
    public void startHostingOnConnection( HostedConnection conn, EntityId character ) {
        log.debug("startHostingOnConnection(" + conn + ", " + character + ")");
        
        // The constructor does most of the setup: spawn position, avatar shape, animation,
        // backpack, items, wand, action environment and blueprint copies.
        GameSessionImpl session = new GameSessionImpl(conn, character);
        conn.setAttribute(ATTRIBUTE_SESSION, session);
            
        // Need to create the RMI callbacks on the client
        RmiRegistry rmi = rmiService.getRmiRegistry(conn);
        // Exposes the session as the GameSession interface, so the client can invoke its methods
        // remotely.
        rmi.share(session, GameSession.class);
        
        // Keep up with who's playing
        players.add(session);
        
        // Runs after the session is shared and listed; it tries the client callback for setAvatar,
        // then starts Ethereal and body visibility, and finally publishes the joined event.
        session.initialize();
        
        // Also start the connection's chat account
        getService(ChatHostedService.class)
            .startHostingOnConnection(conn, session.getPlayerName());
    }
    
    /**
     * Returns null when conn has no hosted session or it was already stopped.
     */
    protected GameSessionImpl getGameSession( HostedConnection conn ) {
        return conn.getAttribute(ATTRIBUTE_SESSION);
    }

    /**
     * Does nothing beyond logging when the connection has no session, so a repeated stop does no
     * further work.
     */
    public void stopHostingOnConnection( HostedConnection conn ) {
        log.debug("stopHostingOnConnection(" + conn + ")");

        GameSessionImpl session = getGameSession(conn);
        if( session != null ) {
            // Close runs before the session leaves the list and the attribute is cleared, so its
            // leaving and left events still go out for this connection.
            session.close();
            players.remove(session);
            conn.setAttribute(ATTRIBUTE_SESSION, null);
        }      
    }
    
    /**
     * Checked load failures are wrapped with the resource name, and callers do not catch them, so
     * a missing model aborts blueprint or item creation.
     */
    protected CellArray loadCells( String resource ) {
        try {
            return BlocksFileFormat.loadCellArray(resource);
        } catch( Exception e ) {
            throw new RuntimeException("Error loading:" + resource, e );
        }
    }
    
    /**
     * Default blueprints are the BlueprintInfo entities whose parent is the world entity.
     */
    protected Set<EntityId> findDefaultBlueprints() {
        
        EntityId parent = gameSystems.get(WorldManager.class, true).getWorldEntity();
        ComponentFilter<BlueprintInfo> filter = Filters.fieldEquals(BlueprintInfo.class, "parent", parent);
 
        return ed.findEntities(filter, BlueprintInfo.class);
    }
    
    /**
     * Gives target its own copy of blueprint bp, matched by name: an existing copy is reused,
     * otherwise a new entity is made. Either way, the four components are overwritten from bp with
     * the parent changed to target, so each call refreshes the copy. Returns the copy's entity.
     */
    protected EntityId copyBlueprint( EntityId bp, EntityId target ) {
        BlueprintInfo bpInfo = ed.getComponent(bp, BlueprintInfo.class);
        ComponentFilter<BlueprintInfo> filter1 = Filters.fieldEquals(BlueprintInfo.class, "parent", target); 
        ComponentFilter<BlueprintInfo> filter2 = Filters.fieldEquals(BlueprintInfo.class, "name", bpInfo.getName());
        ComponentFilter<BlueprintInfo> filter = Filters.and(BlueprintInfo.class, filter1, filter2);
        EntityId entity = ed.findEntity(filter, BlueprintInfo.class);
        if( entity != null ) {
            log.info("Player:" + target + " already has bp:" + bpInfo);
        } else {
            log.info("Creating:" + bpInfo + " on player:" + target);   
            entity = ed.createEntity();
        }
        
        // BlueprintInfo is rebuilt with changeParent rather than copied as is, so the copy belongs
        // to target, which saveBlueprintData later checks.
        ed.setComponents(entity, bpInfo.changeParent(target),
                                 ed.getComponent(bp, ObjectName.class),
                                 ed.getComponent(bp, ShapeInfo.class),
                                 ed.getComponent(bp, CreatedBy.class));
        return entity;
    }

    /**
     * Finds the world-parented blueprint named bpName or creates it, stores the model's cells, and
     * overwrites its info, name, shape and creator. The stored cells get an ID whose file name
     * becomes the shape name. Returns the blueprint entity.
     */
    protected EntityId createDefaultBlueprint( String bpName, String objectName, String blocks, boolean carved, double scale ) {
        EntityId parent = gameSystems.get(WorldManager.class, true).getWorldEntity();
        ComponentFilter<BlueprintInfo> filter1 = Filters.fieldEquals(BlueprintInfo.class, "parent", parent); 
        ComponentFilter<BlueprintInfo> filter2 = Filters.fieldEquals(BlueprintInfo.class, "name", bpName);
        ComponentFilter<BlueprintInfo> filter = Filters.and(BlueprintInfo.class, filter1, filter2);
        EntityId entity = ed.findEntity(filter, BlueprintInfo.class);
        if( entity == null ) {
            entity = ed.createEntity();
            log.info("Creating default blueprint for:" + bpName);
        } else {
            BlueprintInfo bpInfo = ed.getComponent(entity, BlueprintInfo.class);
            log.info("Found existing blueprint for:" + bpName + " : " + bpInfo);
        }
        
        CellArrayStorage storage = gameSystems.get(CellArrayStorage.class);
        CellArray cells = loadCells(blocks);
        CellArrayId cellId = storage.store(cells);
        Vec3i offset = new Vec3i();
        // Integer division centres the footprint on 5. For example, a size of 8 gives offset.x = 5
        // - 4 = 1, and a size of 7 gives 5 - 3 = 2.
        offset.x = 5 - cells.getSizeX() / 2;
        offset.z = 5 - cells.getSizeZ() / 2; 
        
        String shapeName = cellId.toFileName();
        // The "c_" prefix marks a carved shape, the same convention saveBlueprintData follows.
        if( carved ) {
            shapeName = "c_" + shapeName;
        }
        log.info("createing shapeId:" + shapeName);

        // A world blueprint is its own world-parented entity, and CreatedBy also points to the
        // world entity.
        ed.setComponents(entity, new BlueprintInfo(parent, bpName, offset),
                                 ObjectName.create(objectName, ed),
                                 ShapeInfo.create(shapeName, scale, ed),
                                 new CreatedBy(parent)  );
        return entity;
    }

    /**
     * Scans every entity whose ContainedIn root equals root, so items nested in containers are
     * found too. An entity's Name is checked before its ObjectName, and the first match in
     * findEntities order wins. Returns null when nothing matches.
     */
    protected EntityId findItem( EntityId root, String name ) {
        log.info("findItem(" + root + ", " + name + ")");
        ComponentFilter filter = Filters.fieldEquals(ContainedIn.class, "root", root);
        for( EntityId item : ed.findEntities(filter, ContainedIn.class) ) {
            log.info("    Checking:" + item + "  name:" + ed.getComponent(item, Name.class)
                     + "  on:" + ed.getComponent(item, ObjectName.class));
            Name n = ed.getComponent(item, Name.class);
            if( n != null && Objects.equals(n.getName(), name) ) {
                return item;
            }
            ObjectName on = ed.getComponent(item, ObjectName.class);
            if( on != null && Objects.equals(on.getName(ed), name) ) {
                return item;
            }
        }
        return null;
    }

    /**
     * Always produces a new wand: any wand that findItem can see is removed first. findItem only
     * finds the old wand through its ContainedIn root, which the session constructor sets right
     * after this call.
     */
    protected EntityId createBuildWand( EntityId target ) {
        EntityId existing = findItem(target, "Build Wand");
        if( existing != null ) {
            log.info("Test entity already exists:" + existing);
            log.info("Removing it");
            ed.removeEntity(existing);
        }
                
        double itemScale = 0.0625;
        itemScale = itemScale * 0.5;
        // The scale is halved twice: 0.0625 * 0.5 * 0.5 = 0.015625 per block.
        itemScale = itemScale * 0.5;
       
        Quatd rot = new Quatd().fromAngles(0, Math.PI*0.5, 0);
        Vec3d handle = new Vec3d(1.5, 1.5, 3.0);
        handle.multLocal(-itemScale);
        rot.mult(handle, handle);

        EntityId item = ed.createEntity();
        // The volume is 3 x 3 x 13 blocks times 0.015625, which is 0.046875 x 0.046875 x 0.203125.
        ed.setComponents(item, ObjectName.create("Build Wand", ed),
                               new Mass(0.01),
                               new ObjectVolume(new Vec3d(3.0, 3.0, 13.0).multLocal(itemScale)),
                               ShapeInfo.create("/Models/items/wand1.blocks", itemScale, ed),
                               ObjectTypeInfo.create("BuildWand", ed)
                               );

        log.info("Created test entity:" + item);

        return item;
    }
 
    /**
     * Reuses the target's backpack by name, or creates one, and rewrites its components. It then
     * creates or refreshes the Sword, Axe, Book and Object Tool and places each in the backpack.
     * Returns the backpack entity.
     */
    protected EntityId createBackpack( EntityId target ) {
        EntityId result = findItem(target, "Backpack");
        if( result != null ) {
            log.info("Backpack already exists:" + result);
        } else {   
            result = ed.createEntity();
        }
        double itemScale = 0.0625;
        // 0.0625 * 0.5 gives 0.03125 per block, shared by the backpack and three of its items.
        itemScale = itemScale * 0.5;
       
        Quatd rot = new Quatd().fromAngles(0, 0, 0);
        
        CellArray cells = loadCells("/Models/items/backpack2.blocks");
        log.info("backpack cells size:" + cells.getSize() + "  itemScale:" + itemScale);
        Vec3d blockSize = cells.getSize().toVec3d();
        // Width and depth are fixed at 8 and 5 blocks, whatever the model's extents; only the
        // height comes from the cells.
        blockSize.x = 8;
        blockSize.z = 5;
        Vec3d innerBlockSize = new Vec3d(7.0, 9.0, 3.5);
        Vec3d size = blockSize.mult(itemScale);
        log.info("backpack physical size:" + size);
        Vec3d innerSize = innerBlockSize.mult(itemScale);
        // This centres the inner volume inside the outer one. On x, (8 - 7) * 0.03125 / 2 =
        // 0.015625; on z, (5 - 3.5) * 0.03125 / 2 = 0.0234375.
        Vec3d offset = size.subtract(innerSize).mult(0.5);
        offset.y = itemScale;  // The block above the corner seems to cause a collision
        
        // The attachment offset works out to (-0.125, -0.15625, 0) at this scale, and the
        // backpack's ContainedIn uses target for both of its entity fields.
        ed.setComponents(result, 
                ShapeInfo.create("/Models/items/backpack2.blocks", itemScale, ed),
                AttachedTo.create(target, "back", new Vec3d(-4 * itemScale, -5 * itemScale, 0), rot, ed),
                ObjectTypeInfo.create("Backpack", ed),
                ObjectName.create("Backpack", ed),
                new Mass(0.01),
                new ObjectVolume(size),
                new ContainerVolume(innerSize, offset),
                new ContainedIn(target, target, 0, 0),
                new CreatedBy(target)
        );

        // createItem leaves containment alone, so each item's ContainedIn is set here, with third
        // arguments 2, 6, 10 and 16 and the backpack as the second field.
        EntityId item = createItem(target, "Sword", "Sword", "/Models/items/sword1.blocks", itemScale);
        ed.setComponents(item, new ContainedIn(target, result, 2, 0));
               
        item = createItem(target, "Axe", "Axe", "/Models/items/axe1.blocks", itemScale);
        ed.setComponents(item, new ContainedIn(target, result, 6, 0));

        item = createItem(target, "Book", "Book", "/Models/items/book.blocks", itemScale);
        ed.setComponents(item, new ContainedIn(target, result, 10, 0));

        // The Object Tool is scaled at half the backpack scale, 0.015625.
        item = createItem(target, "Object Tool", "ObjectTool", "/Models/items/etcher.blocks", itemScale * 0.5);
        ed.setComponents(item, new ContainedIn(target, result, 16, 0));
        
        return result;
    }
        
    /**
     * Reuses an existing item of this name under creator, or creates one, and overwrites its name,
     * mass, shape, type, volume and creator. ContainedIn and AttachedTo are not touched, which is
     * why they are logged before and after. Returns the item's entity.
     */
    protected EntityId createItem( EntityId creator, String name, String type, String shape, double scale ) {

        EntityId result = findItem(creator, name);
        if( result != null ) {
            log.info(name + " already exists:" + result);
            log.info(name + ":");
            log.info("     :" + ed.getComponent(result, ContainedIn.class));
            log.info("     :" + ed.getComponent(result, ObjectVolume.class));
            log.info("     :" + ed.getComponent(result, ShapeInfo.class));
            log.info("     :" + ed.getComponent(result, AttachedTo.class));
        } else {   
            result = ed.createEntity();
            log.info("Created " + name + " as:" + result);
        }
        
        CellArray cells = loadCells(shape);
        Vec3d size = cells.getSize().toVec3d();
        
        // Crude mesh alignment correction
        if( "/Models/items/sword1.blocks".equals(shape) ) {
            size.x = 3;
        }
        // For the sword at scale 0.03125, the forced x of 3 blocks gives a width of 0.09375.
        size.multLocal(scale);
        
        ed.setComponents(result, 
                ObjectName.create(name, ed),
                new Mass(0.01),
                ShapeInfo.create(shape, scale, ed),
                ObjectTypeInfo.create(type, ed),
                new ObjectVolume(size),
                new CreatedBy(creator)
        );

        log.info("After update:" + name + ":");
        log.info("     :" + ed.getComponent(result, ContainedIn.class));
        log.info("     :" + ed.getComponent(result, ObjectVolume.class));
        log.info("     :" + ed.getComponent(result, ShapeInfo.class));
        log.info("     :" + ed.getComponent(result, AttachedTo.class));
                
        return result;
    }
    
    /**
     * Per-connection session state. The avatar is the character entity itself. The shell, action
     * environment and activator share one variable map, and the client callback is looked up
     * lazily.
     */
    private class GameSessionImpl implements GameSession {

        private HostedConnection conn;
        /**
         * Stays null until getCallback resolves it; the shell output lambda reads this field each
         * time it is called.
         */
        private GameSessionListener callback;
        private EntityId characterEntity;
        private EntityId avatarEntity;
        private CommandShell shell;
        private Vec3d spawnLoc;
        private Quatd spawnRot;
        private Context<GameSessionImpl> commandContext;
        private ActivatorImpl activator;        
        
        /**
         * Action context for the backpack; its target entity serves as the container for the build
         * wand.
         */
        private ActionContext<Activator, EntityId> backpack;
        
        private ActionEnvironment<Activator, EntityId> actionEnv;
        private ActionContext<Activator, EntityId> buildWand;
        
        /**
         * The steps run in order: the shell comes before the action environment, because its
         * variables are merged in. The backpack comes before the wand, because the wand's
         * ContainedIn points at it. The activator comes before the environment that wraps it.
         */
        public GameSessionImpl( HostedConnection conn, EntityId characterEntity ) {
            this.conn = conn;
            this.characterEntity = characterEntity;

            this.avatarEntity = characterEntity;
                   
            shell = gameSystems.get(ShellService.class).createChildShell(avatarEntity);

            
            // Shell output is forwarded to the client console through the callback.
            shell.setOutput((data)->callback.newConsoleMessage(data));
         
            // Store the shell on the connection so it can be found
            // later with getShell().
            conn.setAttribute(ATTRIBUTE_SHELL, shell);
        
            // These two variables are later copied into the action environment's map, so actions
            // can read them as well.
            shell.put("avatar", avatarEntity);
            shell.put("connection", conn);
                   
            commandContext = new Context<>(this);            
                         
            activator = new ActivatorImpl(avatarEntity, gameSystems);
                        
            WorldManager world = gameSystems.get(WorldManager.class, true);
            
            // A character with no saved SpawnPosition gets the world spawn point raised by 20, and
            // that position is stored on the character.
            SpawnPosition pos = ed.getComponent(characterEntity, SpawnPosition.class);
            if( pos == null ) {
                log.info("Player has no previous spawn position, getting it from the world...");
                // The spawn point is cloned, so raising y does not change the world's own spawn
                // point.
                spawnLoc = world.getInfo().getSpawnPoint().clone();
                log.info("spawnLoc:" + spawnLoc);
                spawnLoc.y += 20;
                pos = new SpawnPosition(GameConstants.PHYSICS_GRID, spawnLoc, new Quatd());
                ed.setComponent(characterEntity, pos);
            }
            
            // Save off the spawn position for later                        
            this.spawnLoc = pos.getLocation();
            this.spawnRot = pos.getOrientation();
            
            // Make sure that we're not on some block line...
            if( Math.floor(spawnLoc.x) == spawnLoc.x && Math.floor(spawnLoc.z) == spawnLoc.z ) {
                // Let's just add a little offset
                log.info("Adjusting spawn loc to block center");
                
                spawnLoc.x += 0.5;
                spawnLoc.z += 0.5;
                pos = new SpawnPosition(GameConstants.PHYSICS_GRID, spawnLoc, spawnRot);
                ed.setComponent(characterEntity, pos);
            }
            
            // Reset the pos just to leave it the same as it came in the spawn position.
            pos = new SpawnPosition(GameConstants.PHYSICS_GRID, this.spawnLoc, this.spawnRot);
            ed.setComponent(characterEntity, pos);
                        
            // The casts truncate toward zero; the elevation found is only logged, and the spawn
            // height is not changed.
            int elevation = world.getElevation((int)spawnLoc.x, (int)spawnLoc.z);
            log.info("spawn loc:" + spawnLoc + "  real elevation:" + elevation);
      
            // These components are removed from the avatar again on close; the mass of 60 is set
            // only here.
            ShapeInfo femaleShape = ShapeInfo.create("human/female/human-female.rig", 1.0, ed);
            ed.setComponents(avatarEntity,
                    new Mass(60.0), 
                    femaleShape);
            
            log.info( "Adding animation config to:" + avatarEntity);
            
            // Animation setup
            EntityId anim = ed.createEntity();
            ed.setComponents(anim,                
                    new AnimationConfig(avatarEntity, 
                            new LayerConfig[] { new LayerConfig(null, new String[] { "Idle", "Walk", "Jog" }) }));
            
            this.backpack = objectTypes.getContext(createBackpack(avatarEntity));
                        
            // Build wand, stored in the backpack
            EntityId wand = createBuildWand(avatarEntity);
            // The wand goes into the backpack's target with 0 as its third argument, which also
            // lets findItem find it on the next login.
            ed.setComponents(wand, new ContainedIn(avatarEntity, backpack.getTarget(), 0, 0));

            // Create the action environment            
            actionEnv = objectTypes.createEnvironment(activator);
            actionEnv.setPromptProvider(new UserPrompts(this));            
            
            // The shell's variables are copied in, the shell is then switched to the environment's
            // map, and the activator is given the same map. Shell commands, actions and Activator
            // get/setProperty therefore all share one map, and "account" set next is visible to
            // all three.
            actionEnv.getVariables().putAll(shell.getVariables());
            shell.setVariables(actionEnv.getVariables());
            activator.vars = actionEnv.getVariables();            
            actionEnv.setVar("account", AccountHostedService.getAccount(conn));
            
            buildWand = objectTypes.getContext(wand);
  
            // Hold the build wand as a digger
            ed.setComponents(avatarEntity, Holding.create(wand, "Digger", ed));
            
            // Find default blueprints and make sure that the player has copies
            for( EntityId bp : findDefaultBlueprints() ) {
                copyBlueprint(bp, avatarEntity);
            }
        }
        
        /**
         * Reads the character's Name component; the result becomes the chat account name in
         * startHostingOnConnection.
         */
        public String getPlayerName() {
            Name name = ed.getComponent(characterEntity, Name.class);
            return name.getName();
        }
        
        /**
         * The avatar ID is sent only if a client callback exists; Ethereal hosting and body
         * visibility are always set up. Throws if the EntityDataHostedService is not hosting this
         * connection yet, and the joined event is published last.
         */
        public void initialize() {
            log.info("GameSessionImpl.initialize()");
            
            // Send the initial setup information
            if( getCallback(false) != null ) {
                getCallback(true).setAvatar(avatarEntity);
            } else {
                log.warn("No game session callback registered so can't send avatar entity.");
            }
 
            log.info("Spawning user at:" + spawnLoc);
            EtherealHost ethereal = getService(EtherealHost.class);
            ethereal.startHostingOnConnection(conn);
            // The character's numeric ID and the adjusted spawn location become the connection's
            // object and starting position for Ethereal.
            ethereal.setConnectionObject(conn, characterEntity.getId(), spawnLoc);

            // Now register the body visibility 
            EntityDataHostedService eds = getService(EntityDataHostedService.class);
            HostedEntityData hed = eds.getHostedEntityData(conn);
            if( hed == null ) {
                throw new RuntimeException("Can't get hosted entity data for:" + conn);
            }
            hed.registerComponentVisibility(new BodyVisibility(ethereal.getStateListener(conn)));

            // And notify anyone else who might want to know that the player is now
            // in the game.
            EventBus.publish(PlayerEntityEvent.playerEntityJoined, new PlayerEntityEvent(avatarEntity, conn));
            log.info("GameSessionImpl.initialized()");
        }
        
        /**
         * The leaving event goes out while the shell and ShapeInfo still exist, and the left event
         * after they are gone. The avatar entity itself is kept; only its ShapeInfo is removed.
         */
        public void close() {
            log.debug("Closing game session for:" + conn);
            
            EventBus.publish(PlayerEntityEvent.playerEntityLeaving, new PlayerEntityEvent(avatarEntity, conn));
        
            gameSystems.get(ShellService.class).removeShell(avatarEntity);

            ed.removeComponent(avatarEntity, ShapeInfo.class);
                                
            EventBus.publish(PlayerEntityEvent.playerEntityLeft, new PlayerEntityEvent(avatarEntity, conn));
        }
        
        @Override
        public EntityId getCharacter() {
            return characterEntity;
        }

        @Override
        public EntityId getAvatar() {
            return avatarEntity;
        }
  
        @Override
        public void setMovementInput( MovementInput input ) {
            // Must belong on the avatar
            // For now we just assume so... will have to secure this difference eventually
            ed.setComponent(avatarEntity, input);           
        }
 
        /**
         * Failures are logged and echoed to the player's console instead of being thrown back over
         * RMI.
         */
        @Override
        public void executeShell( String cmd ) {
            try {
                shell.execute(cmd);
            } catch( Exception e ) {
                log.error(conn + ":Error running command:" + cmd, e);
                echo("Error:" + e.getMessage()); 
            }         
        }       

        @Override
        public void executeCommand( int cmdId, EntityId subject, Object... parms ) {
            // cmdId must be one of the IDs interned in start(); the name is then handled exactly
            // as in the String form.
            String cmd = ed.getStrings().getString(cmdId);
            cmdProc.execute(commandContext, cmd, subject, parms);
        }
        
        @Override
        public void executeCommand( String cmd, EntityId subject, Object... parms ) {
            cmdProc.execute(commandContext, cmd, subject, parms);
        }

        @Override
        public void runAction( EntityId target, int actionId, Object... parms ) {
            // The actionId is resolved through the same string table that start() filled with each
            // type's action names.
            String actionName = ed.getStrings().getString(actionId);
            runAction(target, actionName, parms);
        }
        
        @Override
        public void runAction( EntityId target, String actionName, Object... parms ) {
            actionEnv.runAction(target, actionName, parms);
        }
        
        /**
         * Accepts a raw long ID and returns the stored array encoded with CellArrayProtocol, for
         * clients that need the bytes.
         */
        @Override
        public byte[] getCellArrayBytes( long id ) {
            CellArray array = gameSystems.get(CellArrayStorage.class).get(new CellArrayId(id));
            return CellArrayProtocol.toBytes(array);
        }
        
        @Override
        public CellArray getCellArray( CellArrayId id ) {
            return gameSystems.get(CellArrayStorage.class).get(id);
        }

        /**
         * Decodes the bytes into bpData.array. With no blueprintId, a new blueprint owned by the
         * avatar is created. Otherwise the ID must name a BlueprintInfo entity whose parent is
         * this avatar, else the call logs and returns before anything is stored. The cells are
         * then stored under a new ID that names the shape.
         */
        @Override
        public void saveBlueprintData( BlueprintData bpData, byte[] cellArray ) {
            bpData.array = CellArrayProtocol.fromBytes(cellArray);
            log.info("Need to save:" + bpData + "  bytes:" + cellArray.length);
             
            // Also need to create or update components
            EntityId bpEntity;
            BlueprintInfo info;
            if( bpData.blueprintId == null ) {
                bpEntity = ed.createEntity();
                info = new BlueprintInfo(avatarEntity, bpData.name, bpData.offset);
            } else {
                bpEntity = bpData.blueprintId;
                info = ed.getComponent(bpEntity, BlueprintInfo.class);

                if( info == null ) {
                    log.error("BlueprintData refers to non-blueprint ID:" + bpData);
                    return;
                }
                
                if( !Objects.equals(info.getParent(), avatarEntity) ) {
                    // This is not actually my blueprint
                    log.error("BlueprintData does not belong to this player:" + avatarEntity + " data:" + bpData);
                    return;
                }
         
                // Both change methods return a new BlueprintInfo, so the result is reassigned; the
                // parent stays the avatar.
                info = info.changeOffset(bpData.offset);
                info = info.changeName(bpData.name);
            }
            
            CellArrayStorage storage = gameSystems.get(CellArrayStorage.class);
            CellArrayId cellId = storage.store(bpData.array);
            String shapeName = cellId.toFileName();
            
            if( bpData.carved ) {
                shapeName = "c_" + shapeName;
            }
             
            // Every save overwrites the object name, shape and creator along with the info.
            ed.setComponents(bpEntity, info,
                                           ObjectName.create(bpData.objectName, ed),
                                           ShapeInfo.create(shapeName, bpData.scale, ed),
                                           new CreatedBy(avatarEntity)
                                           ); 
        }  
        
        /**
         * Encodes the array and goes through the byte form, so both entry points share the same
         * ownership checks and storage path.
         */
        @Override
        public void saveBlueprintData( BlueprintData bpData ) {
            byte[] bytes = CellArrayProtocol.toBytes(bpData.array);
            saveBlueprintData(bpData, bytes);
        }              
          
        /**
         * The text reaches the client through the shell output lambda, that is, through
         * callback.newConsoleMessage.
         */
        protected void echo( String val ) {
            shell.getOutput().accept(val);
        }
          
        /**
         * Caches the callback once found; while it is missing, each call looks it up again. With
         * failFast set, a missing callback throws; without it, the method logs a warning and
         * returns null.
         */
        protected GameSessionListener getCallback( boolean failFast ) {
            if( callback == null ) {
                RmiRegistry rmi = rmiService.getRmiRegistry(conn);
                callback = rmi.getRemoteObject(GameSessionListener.class);
                if( callback == null ) {
                    // We should log the failure.  The use case for passing false
                    // is for communicating a message and not depending on the
                    // callback being present.  For instance, when the connection
                    // is closing, etc..  Otherwise, we should fail for real.
                    if( failFast ) {
                        throw new RuntimeException("Unable to locate client callback for GameSessionListener");
                    } 
                    log.warn("Unable to locate client callback for GameSessionListener");
                }
            } 
            return callback;
        }       
    }    

    /**
     * parms[0] carries the pressed flag, and any value other than Boolean.TRUE counts as a
     * release.
     */
    private class ActivateCommand implements Command<GameSessionImpl, EntityId> {
        
        @Override
        public void execute( Context<GameSessionImpl> context, String cmd, EntityId subject, Object... parms ) {
            log.info(getClass().getSimpleName() + "(" + cmd + ", " + Arrays.asList(parms) + ")");                               
            log.info("parms[0] class:" + parms[0].getClass());
            boolean pressed = Boolean.TRUE.equals(parms[0]);
            if( "activatePrimary".equals(cmd) ) {
                throw new UnsupportedOperationException();
            } else if( "activatePrimaryAlt".equals(cmd) ) {           
                throw new UnsupportedOperationException();
            } else if( "activateSecondary".equals(cmd) ) {
                if( !pressed ) {
                    return; // only act on the press
                }
                
                // Find the block we're looking at
                Iterator<BlockIterator.Intersection> it = context.getSource().activator.pick();                
                if( !it.hasNext() ) {
                    return;
                }
 
                BlockIterator.Intersection intersect = it.next();
                // Recalculate the lighting for the column and then touch the
                // cell so that it gets updated.
                DefaultWorld world = (DefaultWorld)gameSystems.get(World.class);
                ColumnId colId = ColumnId.fromWorld(intersect.getPoint());
                long start = System.nanoTime();
                world.recalculateLighting(colId);
                long end = System.nanoTime(); 
                // The nanosecond time is turned into milliseconds. For example, 2,500,000 ns
                // prints "reset lighting in: 2.50 ms".
                context.getSource().echo(String.format("reset lighting in: %.02f ms", (end - start) / 1000000.0));
                Vec3d point = intersect.getPoint();
                int existing = world.getWorldCell(point);
                // The value written first is 1, and restoring the original cell marks it changed
                // while leaving its contents the same.
                world.setWorldCell(point, 1);
                world.setWorldCell(point, existing);
            } else {
                context.getSource().echo("Unknown command:" + cmd);
            }
        }
    }

    /**
     * Starts recording the path of the subject sent by the client; any failure is logged and
     * echoed to that player rather than thrown.
     */
    private class RecordCommand implements Command<GameSessionImpl, EntityId> {
        
        @Override
        public void execute( Context<GameSessionImpl> context, String cmd, EntityId subject, Object... parms ) {
            try {
                PathRecorderSystem pSystem = gameSystems.get(PathRecorderSystem.class);
                pSystem.record(subject);
            } catch( Exception e ) {
                log.error("Error running command", e);
                context.getSource().echo(String.valueOf(e));
            }
        }                    
    }

    private class PlayCommand implements Command<GameSessionImpl, EntityId> {
        
        @Override
        public void execute( Context<GameSessionImpl> context, String cmd, EntityId subject, Object... parms ) {
            try {
                PathRecorderSystem pSystem = gameSystems.get(PathRecorderSystem.class);
                // Replays what was recorded for subject; errors are echoed the same way as in the
                // record command.
                pSystem.play(subject);
            } catch( Exception e ) {
                log.error("Error running command", e);
                context.getSource().echo(String.valueOf(e));
            }
        }                    
    }

    private class StopCommand implements Command<GameSessionImpl, EntityId> {
        
        @Override
        public void execute( Context<GameSessionImpl> context, String cmd, EntityId subject, Object... parms ) {
            try {
                PathRecorderSystem pSystem = gameSystems.get(PathRecorderSystem.class);
                long duration = pSystem.stop(subject);
                // The returned duration is divided by 1e9, so 1,500,000,000 prints as "1.50".
                context.getSource().echo(String.format("%.02f", duration/1000000000.0));
            } catch( Exception e ) {
                log.error("Error running command", e);
                context.getSource().echo(String.valueOf(e));
            }
        }                    
    }
        
    /**
     * Forwards action prompts and options to the owning session's client; both methods ask for the
     * callback with failFast set, so they throw when no client callback is available.
     */
    private class UserPrompts implements PromptProvider<Activator, EntityId> {
        private GameSessionImpl session;
                        
        public UserPrompts( GameSessionImpl session ) {
            this.session = session;
        }
    
        @Override
        public void showPrompt( EntityId target, PromptType type, String prompt ) {
            session.getCallback(true).showPrompt(target, type, prompt);
        }
        
        @Override
        public void showOptions( EntityId target, List<Option<EntityId>> options ) {
            session.getCallback(true).showOptions(target, options);
        }         
    }
    
    /**
     * The acting entity's view for the action system: position and orientation come from its
     * BodyPosition, look direction comes from its MovementInput facing, and properties go to a
     * variable map that GameSessionImpl assigns after construction.
     */
    public static class ActivatorImpl implements Activator {
        private EntityData ed;
        private EntityId entity;
        private BodyPosition bPos;
        private MBlockCollisionSystem collisionSystem;
        
        private Map<String, Object> vars;
            
        /**
         * Takes the collision system from MPhysSystem; the other constructor lets the caller
         * supply one.
         */
        public ActivatorImpl( EntityId entity, GameSystemManager gameSystems ) {
            this.entity = entity;
            this.collisionSystem = gameSystems.get(MPhysSystem.class, true).getCollisionSystem();
            this.ed = gameSystems.get(EntityData.class, true);
        }
        
        public ActivatorImpl( EntityId entity, GameSystemManager gameSystems, MBlockCollisionSystem collisionSystem ) {
            this.entity = entity;
            this.collisionSystem = collisionSystem;
            this.ed = gameSystems.get(EntityData.class, true);
        }
       
        @Override
        public EntityId getId() {
            return entity;
        }
        
        /**
         * Caches the component object on first success, so later calls read its last location and
         * orientation without another lookup. While the entity has no BodyPosition, the lookup
         * repeats on each call.
         */
        private BodyPosition getBodyPosition() {
            if( bPos == null ) {
                bPos = getAt(BodyPosition.class);
            }
            return bPos;
        }
                        
        @Override
        public Vec3d getEyePos() {
            Vec3d pos = getPos();
            // The eye point is 1.5 units above the body position.
            return pos.add(0, 1.5, 0);
        }
 
        @Override
        public Vec3d getPos() {
            return getBodyPosition().getLastLocation();
        }

        @Override
        public Vec3d getLookDir() {
            // Rotates the unit Z axis by the MovementInput facing.
            return getLookOrientation().mult(Vec3d.UNIT_Z);
        }
        
        @Override
        public Vec3d getDir() {
            // Same as the look direction, but using the body's last orientation instead of the
            // input facing.
            return getOrientation().mult(Vec3d.UNIT_Z);
        }
        
        @Override
        public Quatd getLookOrientation() {
            MovementInput mi = getAt(MovementInput.class);
            if( mi == null ) {
                return null;
            }
            return mi.getFacing();
        }
 
        @Override
        public Quatd getOrientation() {
            return getBodyPosition().getLastOrientation();
        }

        @Override
        public Iterator<BlockIterator.Intersection> pick() {
            
            // The ray starts at the eye and follows the facing, with a fixed limit of 10.
            Rayd ray = new Rayd(getEyePos(), getLookDir());
            return collisionSystem.rayIterator(ray, 10);
        }
           
        @Override
        public Iterator<BlockIterator.Intersection> pick( Rayd ray, double limit ) {
            return collisionSystem.rayIterator(ray, limit);
        }
                
        @Override
        public <T extends EntityComponent> T getAt( Class<T> type ) {
            // Reads the live component on every call, unlike the cached BodyPosition.
            return type.cast(ed.getComponent(entity, type));
        }
         
        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + entity.getId() + "]";
        }
        
        @Override
        public Object getProperty( String name ) {
            if( log.isDebugEnabled() ) {
                log.debug("getProperty(" + name + ")");
            }
            // The map is the one shared with the shell and action environment, so values set by
            // shell commands are visible here.
            return vars.get(name);        
        }
  
        @Override
        public void setProperty( String name, Object newValue ) {
            if( log.isDebugEnabled() ) {
                log.debug("setProperty(" + name + ", " + newValue + ")");
            }
            // Writes go to the same shared map, so shell commands see them too.
            vars.put(name, newValue);        
        }
    }
}
