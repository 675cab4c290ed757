/*
 * Runs one GameServer on a temporary library for the whole class and drives it through
 * ConsoleClient sessions, checking the blueprint entities that appear in the server's EntityData.
 * Clients made by enter are collected so that each test's sessions get closed afterwards. The
 * numbered order matters: the save test runs first against the live server, and the defaults test
 * runs last because it closes the server and reopens the world from disk, which leaves ed pointing
 * at the reloaded data. The helpers query BlueprintInfo by parent and name, and waitFor polls
 * until the server's asynchronous work shows up.
 */
package zenratia.net.server;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mworld.io.CellArrayProtocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import zenratia.Waits;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.es.BlueprintInfo;
import zenratia.net.BlueprintData;
import zenratia.net.client.ConsoleClient;
import zenratia.net.client.GameSessionClientService;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;

/**
 *  Default blueprints, saving blueprints from the console client and reading their cells back.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class BlueprintsTest {

    static final int PORT = 4317;

    @TempDir
    static File library;
    static GameServer server;
    static EntityData ed;
    /**
     * Filled by enter and emptied by closeClients; closeClients is also called inside a test to
     * log players out before re-entering or shutting down.
     */
    List<ConsoleClient> clients = new ArrayList<>();

    @BeforeAll
    static void startServer() throws Exception {
        server = new GameServer(library, "Blueprints", 1, PORT);
        server.start();
        ed = server.getWorldManager().getEntityData();
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @AfterEach
    void closeClients() {
        clients.forEach(ConsoleClient::close);
        clients.clear();
    }

    /**
     * Connects to the local server with screen output discarded and enters with password "pw" and
     * character name user + "-c". The create flag is passed through: the defaults test uses true
     * for the first entry and false to come back as the same player.
     */
    ConsoleClient enter( String user, boolean create ) throws Exception {
        ConsoleClient cc = new ConsoleClient("localhost", PORT, s -> {});
        clients.add(cc);
        cc.enter(user, "pw", user + "-c", create);
        return cc;
    }

    /**
     * Names of every BlueprintInfo entity whose parent is the given entity, sorted so that the
     * list compares equal whatever order the lookup returns.
     */
    static List<String> names( EntityId parent ) {
        return ed.findEntities(Filters.fieldEquals(BlueprintInfo.class, "parent", parent), BlueprintInfo.class).stream()
                   .map(e -> ed.getComponent(e, BlueprintInfo.class).getName()).sorted().collect(Collectors.toList());
    }

    /**
     * Matches on parent and name together, and is used inside waitFor until the server has created
     * the blueprint.
     */
    static EntityId find( EntityId parent, String name ) {
        return ed.findEntity(Filters.and(BlueprintInfo.class, Filters.fieldEquals(BlueprintInfo.class, "parent", parent),
                                           Filters.fieldEquals(BlueprintInfo.class, "name", name)), BlueprintInfo.class);
    }

    /**
     * Polls the supplier for up to 30 seconds through Waits.value.
     */
    static <T> T waitFor( Supplier<T> value ) throws InterruptedException {
        return Waits.value(value, 30000, () -> "Timed out");
    }

    /**
     * Runs last because it closes the shared server, so no later test could still use it.
     */
    @Test
    @Order(2)
    void defaultBlueprintsOncePerWorldAndOnePerPlayer() throws Exception {
        List<String> defaults = List.of("Chair", "Desk", "Stool", "Table");
        EntityId world = server.getWorldManager().getWorldEntity();
        // Entering a new character gives its avatar its own copy of the four defaults, next to the
        // world's copy.
        EntityId cat = enter("cat", true).getSession().getAvatar();
        assertEquals(defaults, names(world));
        assertEquals(defaults, names(cat));

        closeClients();
        // Re-entering the same character must not add a second set.
        enter("cat", false);
        assertEquals(defaults, names(cat));

        // What the next start finds on disk (one GameServer per JVM): the same blueprints
        closeClients();
        server.close();
        // Reopens the closed world directly from its saved world info file, to read what was
        // persisted.
        WorldManager reloaded = WorldManager.loadWorld(new WorldLibrary(library).loadWorldInfo("Blueprints.world"));
        try {
            // ed is static, so from here on the helpers query the reloaded world's data.
            ed = reloaded.getEntityData();
            assertEquals(defaults, names(world));
            assertEquals(defaults, names(cat));
        } finally {
            reloaded.close();
            ed.close();
        }
    }

    /**
     * Runs first, while the server is still up.
     */
    @Test
    @Order(1)
    void saveChangeRefuseAndReadCells() throws Exception {
        ConsoleClient dan = enter("dan", true);
        ConsoleClient eve = enter("eve", true);
        EntityId avatar = dan.getSession().getAvatar();
        // The three numbers become the blueprint's offset.
        dan.execute("blueprint Bench 1 2 3");
        EntityId bench = waitFor(() -> find(avatar, "Bench"));
        assertEquals(new Vec3i(1, 2, 3), ed.getComponent(bench, BlueprintInfo.class).getOffset());
        // Passing an existing blueprint's id changes that entity instead of creating a new one, so
        // Bench becomes Seat with offset 0 1 0.
        dan.execute("blueprint Seat 0 1 0 " + bench.getId());
        assertEquals(bench, waitFor(() -> find(avatar, "Seat")));
        assertEquals(new Vec3i(0, 1, 0), ed.getComponent(bench, BlueprintInfo.class).getOffset());

        // Another player's blueprint is left as it is, and the attempt is logged
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The server reports the refusal only on standard error, so that stream is captured here
        // and restored in finally.
        System.setErr(new PrintStream(log, true));
        try {
            eve.execute("blueprint Stolen 0 0 0 " + bench.getId());
            // The supplier yields null until the refusal that names eve's avatar appears in the
            // captured log.
            waitFor(() -> log.toString().contains("does not belong to this player:" + eve.getSession().getAvatar()) ? log : null);
        } finally {
            System.setErr(err);
        }
        // dan's blueprints are the defaults plus the renamed Seat, and eve's attempt left the
        // offset unchanged.
        assertEquals(List.of("Chair", "Desk", "Seat", "Stool", "Table"), names(avatar));
        assertEquals(new Vec3i(0, 1, 0), ed.getComponent(bench, BlueprintInfo.class).getOffset());

        // The cells read back are the ones saved; the client keeps an array it holds
        CellArray cells = new CellArray(5, 3, 4);
        // Cells at opposite corners of the 5 by 3 by 4 array and one inside it, so a read-back
        // with the wrong dimensions or the wrong cell order would differ.
        cells.setCell(0, 0, 0, 7);
        cells.setCell(4, 2, 3, 0x10009);
        cells.setCell(1, 1, 2, 300);
        GameSessionClientService session = dan.getSession();
        session.saveBlueprintData(new BlueprintData(null, "Shelf", "Shelf", 0.25, new Vec3i(), cells, true));
        EntityId shelf = waitFor(() -> find(avatar, "Shelf"));
        // The Shelf's shape name is the file name of its stored cell array, and that file name
        // gives the id the client asks for.
        CellArrayId id = CellArrayId.fromFileName(ed.getComponent(shelf, ShapeInfo.class).getShapeName(ed));
        assertEquals(cells, CellArrayProtocol.fromBytes(session.getCellArrayBytes(id.getId())));
        CellArray held = session.getCellArray(id);
        assertEquals(cells, held);
        // A second call hands back the same instance the client already holds.
        assertSame(held, session.getCellArray(id));
        // An id with no stored array gives null bytes, while getCellArray throws for the same id.
        assertNull(session.getCellArrayBytes(id.getId() + 100));
        assertThrows(RuntimeException.class, () -> session.getCellArray(new CellArrayId(id.getId() + 100)));
    }
}
