/*
 * Runs a GameServer on port 4306 whose spawn point is moved onto a 16 by 16 floor of cells placed
 * at height 664, and logs in one ConsoleClient whose screen lines collect in out. Tests type
 * commands on that client and then poll server state on the game thread. await runs a probe there
 * through the system manager's queue until its check passes, body reads the avatar's position and
 * velocity, and line waits for a matching screen line after a given index. The tests share the one
 * avatar, so the movement tests first wait for it to stand still.
 */
package zenratia.sim;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.ethereal.zone.ZoneManager;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.ext.mphys.net.ZoneNetworkSystem;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.Group;
import com.simsilica.mblock.phys.Part;
import com.simsilica.mphys.RigidBody;
import com.simsilica.mworld.World;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.GameConstants;
import zenratia.cmd.CommandSystem;
import zenratia.es.AttachedTo;
import zenratia.es.Holding;
import zenratia.es.VehicleInput;
import zenratia.net.client.ConsoleClient;
import zenratia.net.server.GameServer;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  The simulation jobs as a console client user drives them, on a
 *  GameServer whose avatar stands on a flat floor built in the air.
 */
class SimulationTest {

    @TempDir static File dir;
    static GameServer gs;
    static ConsoleClient cc;
    /**
     * Appended to from the client's connection thread while the tests read it, hence the
     * copy-on-write list.
     */
    static List<String> out = new CopyOnWriteArrayList<>();
    static EntityData ed;
    static EntityId avatar;
    static MovementSystem ms;
    /**
     * Copies position and velocity so the pair stays fixed after the game thread moves on; it is
     * only called through onGame.
     */
    static Callable<Vec3d[]> body = () -> {
        RigidBody<?, ?> b = ms.getBody(avatar);
        return new Vec3d[] { b.position.clone(), b.getLinearVelocity().clone() };
    };
    /**
     * At rest on the floor: zero velocity and height 665, one above the floor cells at 664.
     */
    static Predicate<Vec3d[]> still = s -> s[1].length() == 0 && Math.abs(s[0].y - 665) < 1e-6;

    @BeforeAll
    static void start() throws Exception {
        gs = new GameServer(dir, "Test", 1, 4306);
        Vec3d sp = gs.getWorldManager().getInfo().getSpawnPoint();
        World w = gs.getWorldManager().getPhysicalWorld();
        // Sets cells to 1 at y 664 from -8 to 7 around the spawn's integer x and z, before the
        // server starts.
        for( int x = -8; x < 8; x++ ) {
            for( int z = -8; z < 8; z++ ) {
                w.setWorldCell(new Vec3d((int)sp.x + x, 664, (int)sp.z + z), 1);
            }
        }
        // The session spawns 20 above this, on the block center: (x+0.5, 665, z+0.5)
        gs.getWorldManager().getInfo().setSpawnPoint(new Vec3d((int)sp.x, 645, (int)sp.z));
        gs.start();
        ed = gs.getWorldManager().getEntityData();
        ms = gs.getSystems().get(MovementSystem.class);
        cc = new ConsoleClient("localhost", 4306, out::add);
        avatar = cc.enter("tester", "secret", "hero", true);
    }

    @AfterAll
    static void stop() {
        cc.close();
        gs.close();
    }

    /**
     * Runs the callable on the game thread and waits up to 10 seconds for its result.
     */
    static <T> T onGame( Callable<T> c ) throws Exception {
        return gs.getSystems().enqueue(c).get(10, TimeUnit.SECONDS);
    }

    /** Polls the probe on the game thread until the check passes. */
    static <T> T await( Callable<T> probe, Predicate<T> check ) throws Exception {
        // The polling limit is 20 seconds.
        long end = System.nanoTime() + 20_000_000_000L;
        for( T v; ; Thread.sleep(10) ) {
            v = onGame(probe);
            if( check.test(v) ) {
                return v;
            }
            // On timeout the last probed value is shown, spelled out element by element when it is
            // an array.
            assertTrue(System.nanoTime() < end, "Timed out, last:" + (v instanceof Object[] ? Arrays.toString((Object[])v) : v));
        }
    }

    /**
     * First screen line at or after index from that fully matches regex; await keeps polling while
     * there is none.
     */
    static String line( int from, String regex ) throws Exception {
        return await(() -> out.subList(from, out.size()).stream().filter(s -> s.matches(regex)).findFirst().orElse(null),
                     Objects::nonNull);
    }

    @Test
    void movementWalksRunsJumpsAndStoresTheSpawnPosition() throws Exception {
        // The resting position right after login, to compare with where the walking ends.
        Vec3d spawn = await(body, still)[0];
        // Jumping lifts the body more than 1.5 above its resting height of 665 before it lands
        // again.
        cc.execute("move 0 0 0 0 jump");
        await(body, s -> s[0].y > 666.5);
        cc.execute("move 0 0 0");
        await(body, still);
        // Speed 1 at heading 90 walks along +X at about 3.48; speed 2 at heading 270 runs along -X
        // at about 6.46.
        cc.execute("move 0 0 1 90");
        await(body, s -> Math.abs(s[1].x - 3.48) < 0.01 && Math.abs(s[1].z) < 1e-9 && Math.abs(s[0].y - 665) < 1e-6);
        cc.execute("move 0 0 2 270");
        await(body, s -> Math.abs(s[1].x + 6.46) < 0.01 && Math.abs(s[1].z) < 1e-9);
        cc.execute("move 0 0 0");
        Vec3d rest = await(body, still)[0];
        assertNotEquals(spawn.x, rest.x);
        // The stored SpawnPosition follows the body to where it stopped.
        await(() -> ed.getComponent(avatar, SpawnPosition.class).getLocation(), l -> l.distance(rest) < 1e-9);

        // A vehicle goes 1 unit a second along its own +X, here turned to -Z, with no gravity
        EntityId car = ed.createEntity();
        // Spawned 4 above the resting point and turned a quarter turn about Y.
        ed.setComponents(car, new SpawnPosition(GameConstants.PHYSICS_GRID, rest.add(0, 4, 0), new Quatd().fromAngles(0, Math.PI / 2, 0)),
                         ShapeInfo.create("/Models/objects/chair.blocks", 0.25, ed), new Mass(10),
                         new VehicleInput(new Vec3d(), new Quatd(), VehicleInput.NONE));
        // The probe gives null until the movement system has made the car's body, and the wait
        // ends once the body has moved half a unit toward -Z.
        Vec3d[] s = await(() -> ms.getBody(car) == null ? null : new Vec3d[] { ms.getBody(car).position.clone(), ms.getBody(car).getLinearVelocity().clone() },
                          v -> v != null && v[0].z < rest.z - 0.5);
        assertEquals(0, s[1].distance(new Vec3d(0, 0, -1)), 1e-3);
    }

    @Test
    void heldWandHangsOnTheRightHandBackpackOnTheBackUntilLetGo() throws Exception {
        // The avatar starts out holding the wand; parts lists the names of the parts in the avatar
        // body's compound shape.
        EntityId wand = ed.getComponent(avatar, Holding.class).getTarget();
        Callable<List<String>> parts = () -> ((Group)ms.getBody(avatar).shape.getPart()).getChildren().stream()
                                              .map(Part::getName).collect(Collectors.toList());
        await(parts, l -> l.contains("/Models/items/wand1.blocks") && l.contains("/Models/items/backpack2.blocks"));
        Map<String, String> points = new HashMap<>();
        // Maps each attachment point on the avatar to either the wand or the attached item's shape
        // name.
        for( EntityId e : ed.findEntities(Filters.fieldEquals(AttachedTo.class, "parent", avatar), AttachedTo.class) ) {
            points.put(ed.getComponent(e, AttachedTo.class).getAttachmentName(ed), e.equals(wand) ? "wand" : ed.getComponent(e, ShapeInfo.class).getShapeName(ed));
        }
        assertEquals(Map.of("hand.right", "wand", "back", "/Models/items/backpack2.blocks"), points);
        ZoneManager zones = gs.getSystems().get(ZoneNetworkSystem.class).getZones();
        // Waits until the zone system lists the wand with the avatar as its parent, matching the
        // wand's BodyPosition.
        await(() -> zones.getEntry(wand.getId()), z -> z != null && z.parent == avatar.getId());
        assertEquals(avatar, ed.getComponent(wand, BodyPosition.class).getLastParentId());

        // Without its shape the backpack leaves the body's parts, still attached
        EntityId backpack = ed.findEntities(Filters.fieldEquals(AttachedTo.class, "parent", avatar), AttachedTo.class)
                              .stream().filter(e -> !e.equals(wand)).findFirst().get();
        ShapeInfo shape = ed.getComponent(backpack, ShapeInfo.class);
        // Removing the shape drops the part while AttachedTo stays; the shape is put back
        // afterwards.
        ed.removeComponent(backpack, ShapeInfo.class);
        await(parts, l -> !l.contains("/Models/items/backpack2.blocks"));
        assertNotNull(ed.getComponent(backpack, AttachedTo.class));
        ed.setComponent(backpack, shape);

        // Letting go removes the wand's part, its zone entry, AttachedTo and BodyPosition, while
        // the backpack stays.
        ed.removeComponent(avatar, Holding.class);
        await(parts, l -> !l.contains("/Models/items/wand1.blocks") && l.contains("/Models/items/backpack2.blocks"));
        await(() -> zones.getEntry(wand.getId()) == null, b -> b);
        assertNull(ed.getComponent(wand, AttachedTo.class));
        assertNull(ed.getComponent(wand, BodyPosition.class));
    }

    @Test
    void recordStopAndPlayAPath() throws Exception {
        // The screen index is taken before each command, so line only looks at the replies to that
        // command.
        int n = out.size();
        // Playing before anything has been recorded fails with an error that names the avatar.
        cc.execute("cmd play");
        line(n, Pattern.quote("java.lang.IllegalArgumentException: No recorded buffer for:" + avatar));
        Vec3d from = await(body, still)[0];
        cc.execute("cmd record");
        cc.execute("move 0 0 1 180");
        await(body, s -> s[0].z < from.z - 1.5);
        cc.execute("move 0 0 0");
        Vec3d to = await(body, still)[0];
        n = out.size();
        cc.execute("cmd stop");
        // stop after recording prints a number with two decimals, which is expected to be above
        // 0.4.
        double recorded = Double.parseDouble(line(n, "\\d+\\.\\d\\d"));
        assertTrue(recorded > 0.4, "" + recorded);

        cc.execute("cmd play");
        // Playback first takes the body back near the start, then on to the recorded end point.
        await(body, s -> s[0].z > from.z - 0.5);
        await(body, s -> s[0].distance(to) < 1e-6);
        n = out.size();
        cc.execute("cmd stop");
        // After playback the pattern also accepts a minus sign, and the printed value must lie in
        // (0, recorded].
        double played = Double.parseDouble(line(n, "-?\\d+\\.\\d\\d"));
        assertTrue(played > 0 && played <= recorded, played + " of " + recorded);
    }

    @Test
    void activateSecondaryRelightsTheBlockLookedAtPrimaryFails() throws Exception {
        cc.execute("move 0 0 0 0");
        Vec3d pos = await(body, still)[0];
        World world = gs.getSystems().get(World.class);
        // A cell 1.5 above and 3 along +Z from the standing body, placed on the game thread.
        Vec3d block = pos.add(0, 1.5, 3);
        onGame(() -> { world.setWorldCell(block, 5); return null; });

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Error output is captured here, and in finally it is copied back to the real stream.
        System.setErr(new PrintStream(log, true));
        int n = out.size();
        try {
            // Release, then a primary press, then a secondary press; only the last one prints the
            // lighting reset time.
            cc.execute("cmd activateSecondary false");
            cc.execute("cmd activatePrimary true");
            cc.execute("cmd activateSecondary true");
            line(n, "reset lighting in: \\d+\\.\\d\\d ms");
        } finally {
            System.setErr(err);
            err.print(log);
        }
        // The release and the failing primary echo nothing; the touched cell keeps its block
        assertEquals(1, out.size() - n, "" + out.subList(n, out.size()));
        assertTrue(log.toString().matches("(?s).*Error running command:activatePrimary\\s+java.lang.UnsupportedOperationException.*"));
        assertEquals(5, (int)onGame(() -> world.getWorldCell(block)));
    }

    @Test
    void commandsRunOnTheGameThread() throws Exception {
        CommandSystem<Object, EntityId> cmds = gs.getSystems().get(CommandSystem.class);
        List<String> runs = new CopyOnWriteArrayList<>();
        // Registered on the game thread after the name has been given a string id, with true to
        // create it; the task returns that thread so its name can be compared.
        Thread game = onGame(() -> {
            ed.getStrings().getStringId("probe", true);
            cmds.registerCommand("probe", (c, cmd, target, args) ->
                    runs.add(Thread.currentThread().getName() + " " + target + Arrays.asList(args)));
            return Thread.currentThread();
        });
        // Typed on the client, it arrives on a connection thread and waits for the loop
        cc.execute("cmd probe x");
        // Waits until the probe command has run once.
        await(() -> runs.size(), s -> s == 1);
        assertEquals(game.getName() + " " + avatar + "[x]", runs.get(0));
        // On the game thread it runs at once; an unknown command is only logged
        assertEquals(2, onGame(() -> {
            // probe runs once more, immediately, and the unknown command adds nothing, so the
            // count is two.
            cmds.execute(null, "probe", avatar);
            cmds.execute(null, "unknown", avatar);
            return runs.size();
        }));
    }
}
