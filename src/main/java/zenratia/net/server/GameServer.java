/*
 * Builds and runs one game server process. The constructor opens or creates a world in the
 * library, registers shared objects and game systems under their classes in one GameSystemManager,
 * then creates the network server with its class registrations and hosted services, and prepares a
 * game loop over those systems. start() runs the loop and opens the port. close() shuts down the
 * network, the loop and the world exactly once, whether main or the shutdown hook calls it first.
 * main reads its settings from system properties and stops at end of standard input.
 */
package zenratia.net.server;

import com.jme3.network.Network;
import com.jme3.network.Server;
import com.jme3.network.serializing.Serializer;
import com.jme3.network.serializing.serializers.ArraySerializer;
import com.jme3.network.serializing.serializers.EnumSerializer;
import com.jme3.network.serializing.serializers.FieldSerializer;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rpc.RpcHostedService;
import com.simsilica.account.AccountManager;
import com.simsilica.action.ObjectTypeRegistry;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.bpos.LargeGridCell;
import com.simsilica.crig.es.AnimationConfig;
import com.simsilica.crig.es.LayerConfig;
import com.simsilica.es.AndFilter;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.FieldFilter;
import com.simsilica.es.Name;
import com.simsilica.es.server.EntityDataHostedService;
import com.simsilica.ethereal.EtherealHost;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.ext.mphys.net.ZoneNetworkSystem;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.db.CellArrayStorage;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mworld.World;
import com.simsilica.net.server.ChatHostedService;
import com.simsilica.sim.GameLoop;
import com.simsilica.sim.GameSystemManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

import zenratia.GameConstants;
import zenratia.cmd.CommandSystem;
import zenratia.es.AttachedTo;
import zenratia.es.BlueprintInfo;
import zenratia.es.BlueprintSource;
import zenratia.es.ClaimArea;
import zenratia.es.ClaimMarker;
import zenratia.es.ClaimType;
import zenratia.es.ContainedIn;
import zenratia.es.ContainerVolume;
import zenratia.es.CreationTime;
import zenratia.es.Holding;
import zenratia.es.MovementInput;
import zenratia.es.ObjectFocus;
import zenratia.es.ObjectName;
import zenratia.es.ObjectTypeInfo;
import zenratia.es.ObjectVolume;
import zenratia.es.OwnedBy;
import zenratia.es.VehicleInput;
import zenratia.net.BlueprintData;
import zenratia.shape.ShapeRegistryBuilder;
import zenratia.shell.Echo;
import zenratia.shell.Help;
import zenratia.shell.ShellService;
import zenratia.sim.AttachmentSystem;
import zenratia.sim.HoldingSystem;
import zenratia.sim.MovementSystem;
import zenratia.sim.PathRecorderSystem;
import zenratia.sim.WorldTimeService;
import zenratia.world.WorldInfo;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;
import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The server start: creates or loads a world, registers the game
 *  systems, runs the game loop and hosts the network services.
 *  Settings are system properties: zenratia.library, zenratia.world,
 *  zenratia.seed, zenratia.port.
 */
public class GameServer {

    static Logger log = LoggerFactory.getLogger(GameServer.class);

    private WorldManager worldManager;
    private EntityData ed;
    private GameSystemManager systems = new GameSystemManager();
    private GameLoop loop;
    private Server server;
    /**
     * Guards close() so its body runs once even when both main and the shutdown hook call it.
     */
    private AtomicBoolean closed = new AtomicBoolean();
    private int port;

    public GameServer( File library, String worldName, long seed, int port ) throws Exception {
        WorldLibrary worlds = new WorldLibrary(library);
        // A world is looked up by its name plus the directory extension; when none is found a new
        // one is created with the given seed, and for an existing world the seed is not used.
        WorldInfo info = worlds.loadWorldInfo(worldName + WorldInfo.DIR_EXTENSION);
        if( info == null ) {
            log.info("Creating world:" + worldName + " seed:" + seed);
            worldManager = WorldManager.createWorld(worlds.createWorldInfo(worldName, seed));
        } else {
            log.info("Loading world:" + info);
            worldManager = WorldManager.loadWorld(info);
        }
        // All systems and services below share this one entity data taken from the world.
        this.ed = worldManager.getEntityData();
        this.port = port;
        // Makes the entity data available to the mod manager under the name ed.
        worldManager.getModManager().setGlobalBinding("ed", ed);

        // Every object the systems and services look up by class
        ShellService<EntityId> shells = new ShellService<>();
        shells.getGlobalShell().addCommand("help", new Help());
        shells.getGlobalShell().addCommand("echo", new Echo());
        // One shape registry built from the world, shared by the physics system below.
        ShapeFactory<MBlockShape> shapes = ShapeRegistryBuilder.serverRegistry(worldManager);
        // Systems and services find these shared objects by the class they are registered under.
        systems.register(EntityData.class, ed);
        systems.register(WorldManager.class, worldManager);
        systems.register(World.class, worldManager.getWorld());
        systems.register(CellArrayStorage.class, worldManager.getCellArrayStorage());
        systems.register(ShellService.class, shells);
        systems.register(ShapeFactory.class, shapes);
        // Resolves an entity's type name from its ObjectTypeInfo, giving null when the entity has
        // none.
        systems.register(ObjectTypeRegistry.class, new ObjectTypeRegistry<>(worldManager.getModManager(),
                (EntityId id) -> {
                    ObjectTypeInfo type = ed.getComponent(id, ObjectTypeInfo.class);
                    return type == null ? null : type.getTypeName(ed);
                }));
        systems.register(CommandSystem.class, new CommandSystem<>());
        // Physics runs on the world's physical world with the shared shapes and DEFAULT_GRAVITY,
        // 20 units per second squared downward.
        systems.register(MPhysSystem.class, new MPhysSystem<>(worldManager.getPhysicalWorld(), ed, shapes,
                                                                     GameConstants.DEFAULT_GRAVITY));
        // Kept in a local because the EtherealHost below is built from its zones.
        ZoneNetworkSystem zones = new ZoneNetworkSystem();
        systems.register(ZoneNetworkSystem.class, zones);
        systems.register(MovementSystem.class, new MovementSystem());
        systems.register(AttachmentSystem.class, new AttachmentSystem());
        systems.register(HoldingSystem.class, new HoldingSystem());
        systems.register(PathRecorderSystem.class, new PathRecorderSystem());
        systems.register(WorldTimeService.class, new WorldTimeService());

        // TCP and UDP both use the same port number.
        server = Network.createServer(GameConstants.GAME_NAME, GameConstants.PROTOCOL_VERSION, port, port);
        // After the server's own registrations, so that their ids match the client's
        registerClasses();
        // GameSessionHostedService is handed the whole system manager, and account data lives in
        // the world's accounts file.
        server.getServices().addServices(new RpcHostedService(),
                                         new RmiHostedService(),
                                         new EntityDataHostedService(ed),
                                         new EtherealHost(zones.getZones(), EtherealHost.DEFAULT_RADIUS),
                                         new ChatHostedService(),
                                         new AccountHostedService(worldManager, ed,
                                                new AccountManager(worldManager.getInfo().getFile("accounts"))),
                                         new GameSessionHostedService(systems));
        // Each step lasts STEP_NANOS, which is 1,000,000,000 / 60 = 16,666,666 ns after integer
        // division.
        loop = new GameLoop(systems, GameConstants.STEP_NANOS);
    }

    public void start() {
        // The loop is already running before the server starts accepting clients.
        loop.start();
        try {
            server.start();
        } catch( RuntimeException e ) {
            // e.g. the port is taken: stop the loop thread and close the world
            close();
            // After cleanup, the original exception still reaches the caller.
            throw e;
        }
        log.info("Server listening on port:" + port);
    }

    public GameSystemManager getSystems() {
        return systems;
    }

    public WorldManager getWorldManager() {
        return worldManager;
    }

    public void close() {
        // Only the first caller gets past this point; later calls return at once.
        if( !closed.compareAndSet(false, true) ) {
            return;
        }
        log.info("Stopping server...");
        // The server is not running when start() failed, and in that case it is left as is.
        if( server.isRunning() ) {
            server.close();
        }
        // The world is closed last, after the network and the loop have stopped.
        loop.stop();
        worldManager.close();
        log.info("Server stopped.");
    }

    /**
     *  Every class that crosses RMI; the clients receive these
     *  registrations when they connect.
     */
    public static void registerClasses() {
        // Loads jME's own registrations before ours
        Serializer.getSerializer(String.class);
        // PromptType is sent as an enum, and component arrays and byte arrays use the array
        // serializer.
        Serializer.registerClass(PromptType.class, new EnumSerializer());
        Serializer.registerClass(EntityComponent[].class, new ArraySerializer());
        Serializer.registerClass(byte[].class, new ArraySerializer());
        // Every class in this list is serialized field by field, and any type sent over the
        // network has to be registered before it is used.
        for( Class type : new Class[] { EntityId.class, FieldFilter.class, AndFilter.class, Vec3d.class,
                                        Vec3i.class, Quatd.class, CellArray.class, CellArrayId.class,
                                        Option.class, BlueprintData.class,
                                        Name.class, CreatedBy.class, ShapeInfo.class, SpawnPosition.class,
                                        Mass.class, BodyPosition.class, LargeGridCell.class,
                                        AnimationConfig.class, LayerConfig.class,
                                        AttachedTo.class, BlueprintInfo.class, BlueprintSource.class,
                                        ClaimArea.class, ClaimMarker.class, ClaimType.class,
                                        ContainedIn.class, ContainerVolume.class, CreationTime.class,
                                        Holding.class, MovementInput.class, ObjectFocus.class,
                                        ObjectName.class, ObjectTypeInfo.class, ObjectVolume.class,
                                        OwnedBy.class, VehicleInput.class, WorldAge.class, WorldSeed.class } ) {
            Serializer.registerClass(type, new FieldSerializer());
        }
    }

    public static void main( String... args ) throws Exception {
        // jME logs every serializer registration at INFO
        java.util.logging.Logger.getLogger("com.jme3").setLevel(java.util.logging.Level.WARNING);
        // Defaults are the worlds folder, a world named Default, seed 1 and DEFAULT_PORT.
        File library = new File(System.getProperty("zenratia.library", GameConstants.DEFAULT_WORLD_DIR));
        String world = System.getProperty("zenratia.world", "Default");
        long seed = Long.getLong("zenratia.seed", 1L);
        int port = Integer.getInteger("zenratia.port", GameConstants.DEFAULT_PORT);

        GameServer gs = new GameServer(library, world, seed, port);
        // The hook calls close() on exit as well; the closed flag makes that a no-op once main has
        // already closed.
        Runtime.getRuntime().addShutdownHook(new Thread(gs::close, "shutdown"));
        gs.start();

        // End of input stops the server
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Each line read is discarded; only the end of input matters.
        while( in.readLine() != null ) {
        }
        gs.close();
    }
}
