/*
 * Creates one world named T with seed 7 in a temporary library, served on port 4301. The tests
 * check what creation writes to the world directory, that the game loop and the console services
 * run, and how the world is stored and reloaded. They share the static server and must run in
 * their numbered order: the third closes the server and resumes its stored time in a bare
 * GameSystemManager, and the fourth edits the saved blockset files before loading the world again.
 * dir is the world's directory inside the library, and WorldLibrary reads the world's info back
 * from it.
 */
package zenratia.net.server;

import com.google.common.io.Files;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.es.sql.SqlEntityData;
import com.simsilica.sim.GameSystemManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import zenratia.Waits;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.net.client.ConsoleClient;
import zenratia.sim.WorldTimeService;
import zenratia.world.*;
import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;

/**
 *  One created world served on 4301; the later tests stop it and load it again.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class GameServerTest {

    /**
     * Fixed id -1 under which the simulation's WorldAge is stored; the world entity carries its
     * own WorldAge.
     */
    static final EntityId SIM_ID = new EntityId(-1);

    @TempDir
    static File library;
    static File dir;
    static GameServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new GameServer(library, "T", 7, 4301);
        server.start();
        dir = new File(library, "T.world");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Counts the entities named as corner markers. Creation is expected to make four, and
     * reloading the world must keep all four.
     */
    static int corners( EntityData ed ) {
        return ed.findEntities(Filters.fieldEquals(Name.class, "name", "En'dael Corner Marker"), Name.class).size();
    }

    /**
     * Polls for up to 20 seconds through Waits.until.
     */
    static void waitFor( java.util.function.BooleanSupplier done ) throws InterruptedException {
        Waits.until(done, 20000, () -> "Timed out");
    }

    @Test
    @Order(1)
    void createsWorld() throws Exception {
        // Every file and directory that creation is expected to leave in the world directory.
        for( String f : new String[] { "blocks.bset", "fluids.fset", "last-global-blocks.bset", "last-global-fluids.fset",
                                       "block.index", "fluid.index", "entities", "blueprints" } ) {
            assertTrue(new File(dir, f).exists(), f);
        }
        BufferedImage preview = ImageIO.read(new File(dir, "preview.png"));
        assertEquals(512, preview.getWidth());
        // Land is full green and sea full blue, faded by alpha
        Set<Integer> colors = new HashSet<>();
        for( int rgb : preview.getRGB(0, 0, 512, 512, null, 0, 512) ) {
            // BufferedImage.getRGB returns ARGB, so masking off the alpha byte leaves the pure
            // colours even though the preview is faded by alpha.
            colors.add(rgb & 0xffffff);
        }
        assertTrue(colors.containsAll(List.of(0x00ff00, 0x0000ff)), colors.toString());
        WorldInfo info = WorldLibrary.loadWorldInfo(dir);
        assertEquals("T", info.getName());
        assertEquals(7, info.getSeed());
        // Regenerating the sample fractal from seed 7 must give the same spawn x and the same
        // fractal hash that were saved.
        assertEquals(WorldUtils.findSpawn(WorldFractalFactory.createSample(7)).x, info.getSpawnPoint().x);
        assertEquals(WorldFractalFactory.createSample(7).getFractalHash(), info.getFractalHash());

        EntityData ed = server.getWorldManager().getEntityData();
        EntityId world = new EntityId(info.getWorldEntity());
        assertEquals("T", ed.getComponent(world, Name.class).getName());
        assertEquals(7, ed.getComponent(world, WorldSeed.class).getSeed());
        assertNotNull(ed.getComponent(world, WorldAge.class));
        assertNotNull(server.getWorldManager().findNamedEntity("En'dael"));
        assertEquals(4, corners(ed));
    }

    @Test
    @Order(2)
    void runsLoopAndHostsServices() throws Exception {
        GameSystemManager systems = server.getSystems();
        // More than ten frames shows that the loop is actually stepping and not merely started.
        waitFor(() -> systems.getStepTime().getFrame() > 10);
        assertTrue(systems.isStarted());

        List<String> screen = new ArrayList<>();
        ConsoleClient cc = new ConsoleClient("localhost", 4301, screen::add);
        try {
            // Makes a new account and character; the echo reply then arrives on the client's
            // screen output.
            assertNotNull(cc.enter("u", "pw", "hero", true));
            cc.execute("echo hi");
            waitFor(() -> screen.contains("hi"));
        } finally {
            cc.close();
        }
    }

    @Test
    @Order(3)
    void storesAndResumesWorldTime() throws Exception {
        EntityData ed = server.getWorldManager().getEntityData();
        // Stored at the first step, then again once a second has passed
        waitFor(() -> ed.getComponent(SIM_ID, WorldAge.class) != null
                      && ed.getComponent(SIM_ID, WorldAge.class).getAge() > 1000000000L);
        // The contents and the timestamp are recorded before closing, so the check below can show
        // that loading leaves the world's blockset untouched.
        String blocks = Files.asCharSource(new File(dir, "blocks.bset"), StandardCharsets.UTF_8).read();
        long modified = new File(dir, "blocks.bset").lastModified();
        server.close();
        // Read after close, so this is the last age the server stored.
        long age = ed.getComponent(SIM_ID, WorldAge.class).getAge();

        WorldManager wm = WorldManager.loadWorld(WorldLibrary.loadWorldInfo(dir));
        try {
            // A bare system manager holding only the entity data, the world and the time service.
            // Initializing it alone must restore the step time to the stored age.
            GameSystemManager systems = new GameSystemManager();
            systems.register(EntityData.class, wm.getEntityData());
            systems.register(WorldManager.class, wm);
            systems.register(WorldTimeService.class, new WorldTimeService());
            systems.initialize();
            assertEquals(age, systems.getStepTime().getTime());
        } finally {
            wm.close();
        }
        // An unchanged global blockset leaves the world's copy alone
        assertEquals(modified, new File(dir, "blocks.bset").lastModified());
        assertEquals(blocks, Files.asCharSource(new File(dir, "blocks.bset"), StandardCharsets.UTF_8).read());
    }

    @Test
    @Order(4)
    void loadsWorld() throws Exception {
        // From here on the world is edited and reloaded directly, without the server.
        server.close();
        WorldInfo before = WorldLibrary.loadWorldInfo(dir);
        File bset = new File(dir, "blocks.bset");
        List<String> lines = Files.readLines(bset, StandardCharsets.UTF_8);
        // The world's copy and the global snapshot both lack the last type: the global set changed
        for( File f : new File[] { bset, new File(dir, "last-global-blocks.bset") } ) {
            // Writing both files without their last line makes the snapshot differ from the
            // current global blockset.
            Files.asCharSink(f, StandardCharsets.UTF_8).writeLines(lines.subList(0, lines.size() - 1));
        }

        WorldManager wm = WorldManager.loadWorld(WorldLibrary.loadWorldInfo(dir));
        try {
            EntityData ed = wm.getEntityData();
            // The reloaded world keeps the entity id, spawn point, name and corner markers it was
            // created with.
            assertEquals(before.getWorldEntity(), wm.getWorldEntity().getId());
            assertEquals(before.getSpawnPoint(), wm.getInfo().getSpawnPoint());
            assertEquals("T", wm.getName(wm.getWorldEntity()));
            assertEquals(4, corners(ed));
            // Added now so that the check after close can show the entity was persisted.
            ed.setComponent(ed.createEntity(), new Name("Kept"));
        } finally {
            wm.close();
        }
        // Loading rewrote the world's blockset from the changed global set, which restored the
        // removed line.
        assertEquals(lines, Files.readLines(bset, StandardCharsets.UTF_8));
        // Closing the world saved its entities
        SqlEntityData stored = new SqlEntityData(new File(dir, "entities"), 1000L);
        assertNotNull(stored.findEntity(Filters.fieldEquals(Name.class, "name", "Kept"), Name.class));
        stored.close();
    }
}
