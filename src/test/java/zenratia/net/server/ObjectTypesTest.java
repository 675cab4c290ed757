/*
 * Starts one GameServer on port 4307 in a temporary library and checks the object types it
 * registers. Each named type has actions whose names are stored strings, held types carry handle
 * variables, and entities get their type through ObjectTypeInfo. The second test logs in with a
 * ConsoleClient and runs actions through the console. It collects every screen line in a
 * thread-safe list and waits for exact lines, because the replies arrive on another thread.
 */
package zenratia.net.server;

import com.simsilica.action.ObjectType;
import com.simsilica.action.ObjectTypeRegistry;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.Waits;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.es.BlueprintInfo;
import zenratia.es.ObjectTypeInfo;
import zenratia.net.client.ConsoleClient;
import zenratia.sim.Activator;

/**
 *  The standard object types and running their actions from the console client.
 */
public class ObjectTypesTest {

    static final int PORT = 4307;

    @TempDir
    static File library;
    static GameServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new GameServer(library, "Types", 1, PORT);
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    void typesVarsAndActionIds() {
        // The registry is looked up by its raw class, hence the unchecked generic assignment.
        ObjectTypeRegistry<Activator, EntityId> types = server.getSystems().get(ObjectTypeRegistry.class);
        EntityData ed = server.getWorldManager().getEntityData();
        for( String name : List.of("BuildWand", "Backpack", "Sword", "Axe", "Book", "ObjectTool", "Claim", "CornerMarker", "Object") ) {
            ObjectType<Activator, EntityId> type = types.getType(name);
            assertFalse(type.getActionNames().isEmpty(), name);
            for( String action : type.getActionNames() ) {
                // With false, an unknown string gets a negative id, as the bogus check below
                // shows, so each action name must already be stored.
                assertTrue(ed.getStrings().getStringId(action, false) >= 0, action);
            }
            // Held items say where they are held, the others have no handle
            Vec3d none = new Vec3d();
            boolean held = type.hasAction("hold");
            // none is a sentinel: getTypeVar hands back the same default object when the variable
            // is missing, so an identity comparison tells whether the variable is defined.
            assertEquals(held, type.getTypeVar("handleLocation", none) != none, name);
            assertEquals(held, type.getTypeVar("handleRotation", (Object)null) != null, name);
        }
        assertEquals(new Vec3d(1.5, 1.5, 3.0), types.getType("BuildWand").getTypeVar("handleLocation", new Vec3d()));
        assertEquals(new Quatd(), types.getType("Sword").getTypeVar("handleRotation", new Quatd()));
        // Object is the fallback type.
        assertEquals("Object", types.getDefaultType().getName());
        assertTrue(ed.getStrings().getStringId("bogus", false) < 0);

        // The type comes from ObjectTypeInfo; none or an unknown name is no type
        EntityId sword = ed.createEntity();
        ed.setComponent(sword, ObjectTypeInfo.create("Sword", ed));
        assertEquals("Sword", types.getType(sword).getName());
        EntityId odd = ed.createEntity();
        // No ObjectTypeInfo at all.
        assertNull(types.getType(odd));
        ed.setComponent(odd, ObjectTypeInfo.create("NoSuchType", ed));
        // An unregistered name counts the same as no type.
        assertNull(types.getType(odd));
    }

    @Test
    void actionsAnswerWithOptionsAndPrompts() throws Exception {
        List<String> out = new CopyOnWriteArrayList<>();
        ConsoleClient cc = new ConsoleClient("localhost", PORT, out::add);
        try {
            // A new character starts with a backpack and a build wand, and their ids are read from
            // the items listing.
            EntityId avatar = cc.enter("ann", "pw", "Ann", true);
            cc.execute("items");
            String pack = idOf(out, " (Backpack)");
            String wand = idOf(out, " (BuildWand)");

            // Opening the pack lists its contents together with their actions, including the
            // wand's hold.
            cc.execute("action " + pack + " open");
            waitFor(out, "    action " + wand + " hold    - Build Wand");
            // select without a name answers with a prompt that lists the player's blueprints.
            cc.execute("action " + wand + " select");
            waitFor(out, "[Text] Which blueprint? Chair, Desk, Stool, Table (answer: select <name>)");
            cc.execute("action " + wand + " select Desk");
            waitFor(out, "[Info] Selected blueprint:Desk");
            cc.execute("action " + wand + " select Sofa");
            waitFor(out, "[Info] No blueprint named:Sofa");

            // The actions' variables are the player shell's, with the account set
            EntityData ed = server.getWorldManager().getEntityData();
            EntityId desk = ed.findEntity(Filters.and(BlueprintInfo.class,
                                                      Filters.fieldEquals(BlueprintInfo.class, "parent", avatar),
                                                      Filters.fieldEquals(BlueprintInfo.class, "name", "Desk")), BlueprintInfo.class);
            // Selecting Desk stored its blueprint entity in the shell variable blueprint, which
            // echo expands.
            cc.execute("echo $blueprint");
            waitFor(out, String.valueOf(desk));
            // whoami shows that the account is set on the shell the actions run with.
            cc.execute("action " + pack + " whoami");
            waitFor(out, "[Info] Ann playing as account Account{userId=ann}");

            cc.execute("action " + wand + " bogus");
            // Checked with no wait: the error line is expected in out as soon as execute returns.
            assertTrue(out.contains("Error:No action ID defined for:bogus"));
        } finally {
            cc.close();
        }
    }

    /**
     * Takes the first screen line that ends with suffix and returns its first word after trimming;
     * for example, a line "  42 (Backpack)" gives "42".
     */
    static String idOf( List<String> out, String suffix ) {
        return out.stream().filter(s -> s.endsWith(suffix)).findFirst().orElseThrow().trim().split(" ")[0];
    }

    /**
     * Waits up to 30 seconds for an exact line and, on timeout, reports every line seen so far.
     */
    static void waitFor( List<String> out, String line ) throws InterruptedException {
        Waits.until(() -> out.contains(line), 30000, () -> "No '" + line + "' in:" + out);
    }
}
