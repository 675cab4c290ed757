/*
 * Runs one GameServer for the whole class in a temporary library folder and drives it through
 * ConsoleClient instances, each appending its screen lines to a list the test inspects. Because
 * the server and its entity data are shared, every test uses its own user and character names, and
 * anything created in one test stays for the others. Clients made during a test are closed after
 * it, and output arriving asynchronously from the server is awaited by polling with a 20 second
 * deadline.
 */
package zenratia.net.client;

import com.simsilica.crig.es.AnimationConfig;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.event.EventBus;
import com.simsilica.event.PlayerEntityEvent;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.Waits;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.es.BlueprintInfo;
import zenratia.es.Holding;
import zenratia.net.server.GameServer;
import zenratia.shell.ShellService;

/**
 *  One server, clients through the console client as a user would run them.
 */
public class ConsoleClientTest {

    static final int PORT = 4305;

    /**
     * Static so JUnit keeps a single folder for the class, ready before startServer hands it to
     * the server.
     */
    @TempDir
    static File library;
    static GameServer server;
    static EntityData ed;
    /**
     * An instance field, so with a new test instance per method it holds only the current test's
     * clients.
     */
    List<ConsoleClient> clients = new ArrayList<>();

    @BeforeAll
    static void startServer() throws Exception {
        server = new GameServer(library, "Test", 1, PORT);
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
    }

    ConsoleClient client( List<String> screen ) throws Exception {
        // Each line the client shows is added to the given list; the tests pass
        // CopyOnWriteArrayList so lines appended from the client side can arrive while the test is
        // reading the list.
        ConsoleClient cc = new ConsoleClient("localhost", PORT, screen::add);
        clients.add(cc);
        return cc;
    }

    /**
     * Waits.until polls every 20 ms and fails with the given message once 20000 ms have passed.
     */
    static void waitFor( BooleanSupplier done, Object what ) throws InterruptedException {
        Waits.until(done, 20000, () -> "Timed out:" + what);
    }

    /**
     * Matches a whole screen line exactly, not a substring of one.
     */
    static void waitFor( List<String> screen, String line ) throws InterruptedException {
        Waits.until(() -> screen.contains(line), 20000, () -> "Timed out:" + line + " in " + screen);
    }

    @Test
    void accounts() throws Exception {
        List<String> a = new CopyOnWriteArrayList<>();
        client(a).enter("ann", "pw", "ann-c", true);
        // The first two screen lines are the account reply and then the login reply, in that
        // order.
        assertEquals(List.of("Account:created", "Login:ok"), a.subList(0, 2));
        assertNotNull(ed.findEntity(Filters.fieldEquals(Name.class, "name", "ann"), Name.class));

        // The same name again is refused and keeps the one user entity
        List<String> b = new CopyOnWriteArrayList<>();
        // Re-creating ann shows the account failure on screen, and the login with the wrong
        // password then throws.
        Exception e = assertThrows(RuntimeException.class, () -> client(b).enter("ann", "bad", "ann-c", true));
        assertEquals("Account:Account creation failed:User already exists:ann", b.get(0));
        assertEquals("Login failed:Authentication failed.", e.getMessage());
        assertEquals(1, ed.findEntities(Filters.fieldEquals(Name.class, "name", "ann"), Name.class).size());

        // An empty password is refused as missing credentials, not as wrong ones.
        e = assertThrows(RuntimeException.class, () -> client(new CopyOnWriteArrayList<>()).enter("ann", "", "ann-c", false));
        assertEquals("Login failed:No user credentials supplied", e.getMessage());
    }

    @Test
    void characters() throws Exception {
        List<String> a = new CopyOnWriteArrayList<>();
        ConsoleClient cara = client(a);
        EntityId c = cara.enter("cara", "pw", "cara-c", true);
        assertTrue(a.contains("Creating character:cara-c"));
        assertEquals(c, cara.findCharacter("cara-c", cara.getAccounts().getUserEntity()));

        ConsoleClient dan = client(new CopyOnWriteArrayList<>());
        dan.enter("dan", "pw", "dan-c", true);
        // Characters are looked up under a user entity, so dan does not see cara's character.
        assertNull(dan.findCharacter("cara-c", dan.getAccounts().getUserEntity()));
        List<EntityId> joining = new CopyOnWriteArrayList<>();
        Consumer<PlayerEntityEvent> listener = event -> joining.add(event.getEntityId());
        EventBus.addListener(PlayerEntityEvent.playerEntityJoining, listener);
        try {
            // Entering the world with another user's character throws, and the joining listener
            // must stay empty, checked below.
            Exception e = assertThrows(RuntimeException.class, () -> dan.getAccounts().enterWorld(c));
            assertTrue(e.getMessage().contains("Invalid character:" + c), e.getMessage());
        } finally {
            // EventBus listeners are static and shared, so they are removed in finally to keep
            // them from reaching other tests.
            EventBus.removeListener(PlayerEntityEvent.playerEntityJoining, listener);
        }
        assertEquals(List.of(), joining);

        // Logging in again finds the character instead of making another
        cara.close();
        List<String> b = new CopyOnWriteArrayList<>();
        // A later login without creation returns the same entity id as the first one.
        assertEquals(c, client(b).enter("cara", "pw", "cara-c", false));
        assertFalse(b.contains("Creating character:cara-c"));
    }

    @Test
    void enteringTheWorld() throws Exception {
        List<String> a = new CopyOnWriteArrayList<>();
        ConsoleClient cc = client(a);
        EntityId me = cc.enter("eve", "pw", "eve-c", true);
        assertTrue(a.contains("Avatar:" + me));
        // The join message reaches the screen asynchronously, so it is awaited.
        waitFor(a, "eve-c joined.");

        // Dropped from above the world's spawn point, which stays as it was
        SpawnPosition spawn = ed.getComponent(me, SpawnPosition.class);
        // The avatar's spawn location is 20 above the world spawn point's y.
        assertEquals(server.getWorldManager().getInfo().getSpawnPoint().y + 20, spawn.getLocation().y);
        assertEquals("human/female/human-female.rig", ed.getComponent(me, ShapeInfo.class).getShapeName(ed));
        assertNotNull(ed.findEntity(Filters.fieldEquals(AnimationConfig.class, "target", me), AnimationConfig.class));
        Holding held = ed.getComponent(me, Holding.class);
        assertEquals("Digger", held.getManipulatorTypeName(ed));

        cc.execute("items");
        for( String item : new String[] { "Backpack", "Sword", "Axe", "Book", "Object Tool" } ) {
            // Item lines are four spaces, an id and the name; each is awaited because the listing
            // arrives asynchronously.
            waitFor(() -> a.stream().anyMatch(l -> l.matches("    \\d+ " + item + ".*")), item);
        }
        // The Holding target's id is the one listed as the Build Wand.
        assertTrue(a.stream().anyMatch(l -> l.startsWith("    " + held.getTarget().getId() + " Build Wand")));

        Set<EntityId> bps = ed.findEntities(Filters.fieldEquals(BlueprintInfo.class, "parent", me), BlueprintInfo.class);
        List<String> names = new ArrayList<>();
        bps.forEach(bp -> names.add(ed.getComponent(bp, BlueprintInfo.class).getName()));
        // findEntities returns a Set, so the names are sorted before comparing.
        names.sort(null);
        assertEquals(List.of("Chair", "Desk", "Stool", "Table"), names);
    }

    @Test
    void disconnectLeavesTheGame() throws Exception {
        List<String> a = new CopyOnWriteArrayList<>();
        client(a).enter("gus", "pw", "gus-c", true);
        ConsoleClient hal = client(new CopyOnWriteArrayList<>());
        EntityId h = hal.enter("hal", "pw", "hal-c", true);
        // The shell service is keyed by the avatar entity.
        ShellService<EntityId> shells = server.getSystems().get(ShellService.class);
        assertNotNull(shells.getShell(h));
        List<String> events = new CopyOnWriteArrayList<>();
        Consumer<PlayerEntityEvent> leaving = event -> events.add("leaving " + event.getEntityId());
        Consumer<PlayerEntityEvent> left = event -> events.add("left " + event.getEntityId());
        EventBus.addListener(PlayerEntityEvent.playerEntityLeaving, leaving);
        EventBus.addListener(PlayerEntityEvent.playerEntityLeft, left);

        try {
            hal.close();
            waitFor(a, "hal-c left.");
            // Removing the shell and the ShapeInfo happens asynchronously after the connection
            // closes.
            waitFor(() -> shells.getShell(h) == null && ed.getComponent(h, ShapeInfo.class) == null, "session closed");
            waitFor(() -> events.size() >= 2, events);
        } finally {
            EventBus.removeListener(PlayerEntityEvent.playerEntityLeaving, leaving);
            EventBus.removeListener(PlayerEntityEvent.playerEntityLeft, left);
        }
        // Exactly one leaving and then one left event for hal, in that order.
        assertEquals(List.of("leaving " + h, "left " + h), events);
    }

    @Test
    void shellAndChat() throws Exception {
        List<String> a = new CopyOnWriteArrayList<>();
        List<String> b = new CopyOnWriteArrayList<>();
        ConsoleClient ivy = client(a);
        ivy.enter("ivy", "pw", "ivy-c", true);
        ConsoleClient jo = client(b);
        jo.enter("jo", "pw", "jo-c", true);

        ivy.execute("help");
        // help lists the server commands together with their descriptions.
        assertTrue(a.contains("echo <args> - evaluated by the server shell."), a.toString());
        assertTrue(a.contains("say <text> - Sends the specified text to the chat."), a.toString());

        // Evaluated by Groovy on the server
        ivy.execute("echo 1 + 2 = ${1 + 2}");
        waitFor(a, "1 + 2 = 3");

        ivy.execute("say hello");
        waitFor(a, "ivy-c: hello");
        // Chat reaches both clients, prefixed with the speaker's character name.
        waitFor(b, "ivy-c: hello");

        jo.execute("who");
        // who lists each character on its own line, indented four spaces.
        waitFor(b, "    ivy-c");
        waitFor(b, "    jo-c");

        jo.execute("bogus 1");
        // An unknown command comes back as an error line on the screen rather than an exception.
        waitFor(b, "Error:Command not found:bogus");
    }

    @Test
    void echoSeesTheSessionVariables() throws Exception {
        List<String> a = new CopyOnWriteArrayList<>();
        ConsoleClient cc = client(a);
        EntityId me = cc.enter("kim", "pw", "kim-c", true);
        // avatar and connection are variables bound in the server session, so the reply is the
        // avatar id followed by true.
        cc.execute("echo $avatar ${connection.id >= 0}");
        waitFor(a, me + " true");
    }
}
