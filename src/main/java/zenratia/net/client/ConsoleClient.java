/*
 * Runs one text session against the game server. The constructor connects and wires listeners that
 * turn server callbacks into printed lines and into three one-shot futures. enter() then starts
 * the connection and waits on those futures in turn (challenge, login, avatar), each for up to 30
 * seconds. Lines typed afterwards go through execute(), which runs a local shell command or else
 * forwards the line to the server shell. All text, from listeners and commands alike, reaches the
 * output consumer through println, and main reads standard input until it ends, then closes.
 */
package zenratia.net.client;

import com.jme3.network.Client;
import com.jme3.network.Network;
import com.jme3.network.service.rmi.RmiClientService;
import com.jme3.network.service.rpc.RpcClientService;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.client.EntityDataClientService;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.net.client.ChatClientService;
import com.simsilica.net.client.ChatSessionListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import zenratia.GameConstants;
import zenratia.es.BlueprintInfo;
import zenratia.es.ContainedIn;
import zenratia.es.MovementInput;
import zenratia.es.ObjectName;
import zenratia.es.ObjectTypeInfo;
import zenratia.net.BlueprintData;
import zenratia.net.DefaultAccountListener;
import zenratia.net.DefaultGameSessionListener;
import zenratia.shell.AbstractShellCommand;
import zenratia.shell.ChatWho;
import zenratia.shell.CommandShell;
import zenratia.shell.Help;
import zenratia.shell.PassthroughCommand;
import zenratia.shell.Say;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The console client: logs in (creating the account when asked), finds
 *  or creates its character, enters the world and then reads typed
 *  commands until end of input.  Settings are system properties:
 *  zenratia.host, zenratia.port, zenratia.user, zenratia.password,
 *  zenratia.character, zenratia.create.
 */
public class ConsoleClient {

    static Logger log = LoggerFactory.getLogger(ConsoleClient.class);

    private Client client;
    private AccountClientService accounts;
    private GameSessionClientService session;
    private ChatClientService chat;
    private EntityData ed;
    /**
     * Local commands, filled by setupShell; execute() checks here before falling back to the
     * server shell.
     */
    private CommandShell shell = new CommandShell();
    private Consumer<String> output;
    /**
     * Completed by the challenge callback with the server's capability list; enter() requires that
     * list to contain password.
     */
    private CompletableFuture<List<String>> challenge = new CompletableFuture<>();
    /**
     * Completed with null on a successful login or with the server's message otherwise, so a
     * non-null value means failure.
     */
    private CompletableFuture<String> login = new CompletableFuture<>();
    /**
     * Completed by setAvatar, and commands that act on the avatar join on it; a CompletableFuture
     * completes only once, so a later setAvatar call is printed but leaves this value unchanged.
     */
    private CompletableFuture<EntityId> avatar = new CompletableFuture<>();

    public ConsoleClient( String host, int port, Consumer<String> output ) throws Exception {
        this.output = output;
        // The client is not started here; enter() starts it after the services and listeners below
        // have been added.
        client = Network.connectToServer(GameConstants.GAME_NAME, GameConstants.PROTOCOL_VERSION, host, port);
        client.getServices().addServices(new RpcClientService(),
                                         new RmiClientService(),
                                         new EntityDataClientService(),
                                         chat = new ChatClientService(),
                                         accounts = new AccountClientService(),
                                         session = new GameSessionClientService());
        accounts.addAccountListener(new DefaultAccountListener() {
            public void challenge( String salt, List<String> caps ) {
                challenge.complete(caps);
            }

            public void loginStatus( boolean loggedIn, String message ) {
                println("Login:" + (loggedIn ? "ok" : message));
                login.complete(loggedIn ? null : message);
            }

            public void accountStatus( boolean success, String message ) {
                // Only printed; enter() does not take the outcome of account creation from this
                // callback.
                println("Account:" + (success ? "created" : message));
            }
        });
        session.addGameSessionListener(new DefaultGameSessionListener() {
            public void setAvatar( EntityId e ) {
                println("Avatar:" + e);
                avatar.complete(e);
            }

            public void newConsoleMessage( String msg ) {
                println(msg);
            }

            public void showPrompt( EntityId target, PromptType type, String prompt ) {
                println("[" + type + "] " + prompt);
                // Info prompts expect no reply, while every other prompt type prints how to answer
                // through the action command with the target's id.
                if( type != PromptType.Info ) {
                    println("    (answer with: action " + target.getId() + " ...)");
                }
            }

            public void showOptions( EntityId target, List<Option<EntityId>> options ) {
                println("Options (choose one by typing it):");
                // Each option is printed as a complete action line, so target 42 with action open
                // shows action 42 open, which typed back runs that option.
                for( Option<EntityId> o : options ) {
                    println("    action " + o.getTarget().getId() + " " + o.getAction() + "    - " + o.getLabel());
                }
            }
        });
        chat.addChatSessionListener(new ChatSessionListener() {
            public void playerJoined( int clientId, String playerName ) {
                println(playerName + " joined.");
            }

            public void newMessage( int clientId, String playerName, String message ) {
                println(message);
            }

            public void playerLeft( int clientId, String playerName ) {
                println(playerName + " left.");
            }
        });
        // Must follow the assignments above, because the commands capture chat::sendMessage and
        // the session.
        setupShell();
    }

    protected void println( String line ) {
        output.accept(line);
    }

    protected void setupShell() {
        // Command output goes to the same consumer as the listener messages.
        shell.setOutput(this::println);
        shell.addCommand("help", new Help());
        shell.addCommand("say", new Say(chat::sendMessage));
        shell.addCommand("who", new ChatWho(chat));
        shell.addCommand("echo", new PassthroughCommand(session, "echo", "<args> - evaluated by the server shell."));
        shell.addCommand("move", new TypedCommand("<x> <y> <z> [yaw degrees] [jump] - sets the movement input.") {
            void run( String[] a ) {
                // Yaw is read in degrees and turned into radians, so 90 gives about 1.571; any
                // fifth token, whatever its text, sets JUMP.
                double yaw = a.length > 3 ? Math.toRadians(Double.parseDouble(a[3])) : 0;
                byte flags = a.length > 4 ? MovementInput.JUMP : MovementInput.NONE;
                // A missing or non-numeric coordinate throws a RuntimeException, and execute()
                // prints it as an error.
                session.setMovementInput(new MovementInput(new Vec3d(Double.parseDouble(a[0]),
                                                                     Double.parseDouble(a[1]),
                                                                     Double.parseDouble(a[2])),
                                                           new Quatd().fromAngles(0, yaw, 0), flags));
            }
        });
        shell.addCommand("cmd", new TypedCommand("<name> [args] - runs a game command on the avatar.") {
            void run( String[] a ) {
                // Blocks until the avatar is known, which it is once enter() has returned; a[0] is
                // the command name and parms turns the remaining tokens into arguments.
                session.executeCommand(a[0], avatar.join(), parms(a));
            }
        });
        shell.addCommand("action", new TypedCommand("<entity id> <name> [args] - runs an object's action.") {
            void run( String[] a ) {
                // Drops the entity id so that rest starts with the action name, which parms skips
                // in turn: action 42 open true x gives id 42, action open and arguments
                // [Boolean.TRUE, "x"].
                String[] rest = new String[a.length - 1];
                System.arraycopy(a, 1, rest, 0, rest.length);
                session.runAction(new EntityId(Long.parseLong(a[0])), a[1], parms(rest));
            }
        });
        shell.addCommand("items", new TypedCommand("- lists the avatar's items.") {
            void run( String[] a ) {
                EntityId me = avatar.join();
                // Lists every entity whose ContainedIn root is the avatar; name and type are
                // optional and print as empty when absent.
                for( EntityId e : ed.findEntities(Filters.fieldEquals(ContainedIn.class, "root", me), ContainedIn.class) ) {
                    ObjectName name = ed.getComponent(e, ObjectName.class);
                    ObjectTypeInfo type = ed.getComponent(e, ObjectTypeInfo.class);
                    println("    " + e.getId() + " " + (name == null ? "" : name.getName(ed))
                            + (type == null ? "" : " (" + type.getTypeName(ed) + ")"));
                }
            }
        });
        shell.addCommand("blueprint", new TypedCommand("[<name> <x> <y> <z> [id]] - lists your blueprints, or saves"
                                                       + " (with an id changes) a 1x1x1 one with that offset.") {
            void run( String[] a ) {
                if( a.length == 0 ) {
                    // Blueprints are the entities whose BlueprintInfo parent is the avatar; the
                    // cell array id is recovered from the shape name, and none is printed when
                    // there is no ShapeInfo.
                    for( EntityId e : ed.findEntities(Filters.fieldEquals(BlueprintInfo.class, "parent", avatar.join()), BlueprintInfo.class) ) {
                        BlueprintInfo info = ed.getComponent(e, BlueprintInfo.class);
                        ShapeInfo shape = ed.getComponent(e, ShapeInfo.class);
                        CellArrayId cells = shape == null ? null : CellArrayId.fromFileName(shape.getShapeName(ed));
                        println("    " + e.getId() + " " + info.getName() + " offset:" + info.getOffset()
                                + " cells:" + (cells == null ? "none" : cells.getId()));
                    }
                    return;
                }
                // Saving always sends a one-cell array with that cell set to 1 and a scale of
                // 0.25; with a fifth token the blueprint with that id is changed, otherwise
                // blueprintId stays null.
                BlueprintData bp = new BlueprintData();
                bp.name = a[0];
                bp.objectName = a[0];
                bp.scale = 0.25;
                bp.offset = new Vec3i(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                bp.blueprintId = a.length > 4 ? new EntityId(Long.parseLong(a[4])) : null;
                bp.array = new CellArray(1, 1, 1);
                bp.array.setCell(0, 0, 0, 1);
                session.saveBlueprintData(bp);
            }
        });
        shell.addCommand("cells", new TypedCommand("<cell array id> - prints a stored cell array: its size and first cells set.") {
            void run( String[] a ) {
                // Walks y, then z, then x; count covers every non-zero cell, but because &&
                // short-circuits only the first eight are appended, so ten set cells list eight
                // entries and end with set:10.
                CellArray cells = session.getCellArray(new CellArrayId(Long.parseLong(a[0])));
                StringBuilder sb = new StringBuilder("Cells:" + cells.getSize());
                int count = 0;
                for( int y = 0; y < cells.getSizeY(); y++ ) {
                    for( int z = 0; z < cells.getSizeZ(); z++ ) {
                        for( int x = 0; x < cells.getSizeX(); x++ ) {
                            int v = cells.getCell(x, y, z);
                            if( v != 0 && count++ < 8 ) {
                                sb.append(" [" + x + "," + y + "," + z + "]=" + v);
                            }
                        }
                    }
                }
                println(sb.append(" set:" + count).toString());
            }
        });
    }

    /**
     * Skips a[0], the command or action name, and turns exactly true or false into Booleans; every
     * other token stays a String, numbers included, so [jump, true, 3] gives [Boolean.TRUE, "3"].
     */
    protected static Object[] parms( String[] a ) {
        Object[] result = new Object[a.length - 1];
        for( int i = 1; i < a.length; i++ ) {
            String s = a[i];
            result[i - 1] = "true".equals(s) || "false".equals(s) ? Boolean.valueOf(s) : s;
        }
        return result;
    }

    /**
     *  Logs in, creating the account first when asked, then finds or
     *  creates the character and enters the world with it.
     */
    public EntityId enter( String user, String password, String character, boolean create ) throws Exception {
        // Starting the client brings the server's challenge; if it does not arrive within 30
        // seconds, the TimeoutException propagates out of enter().
        client.start();
        List<String> caps = challenge.get(30, TimeUnit.SECONDS);
        if( !caps.contains("password") ) {
            throw new RuntimeException("The server does not take a password:" + caps);
        }
        // No password, no credentials: the server answers that
        Map<String, Object> creds = new HashMap<>();
        if( password != null && !password.isEmpty() ) {
            creds.put("password", password);
        }
        if( create ) {
            CompletableFuture<Boolean> created = new CompletableFuture<>();
            // Waits for the creation result but does not check it, so the login below is tried
            // whatever that result was.
            accounts.createAccount(user, creds, (ok, msg) -> created.complete(ok));
            created.get(30, TimeUnit.SECONDS);
        }
        accounts.login(user, creds);
        // Null means success, as set by loginStatus.
        String error = login.get(30, TimeUnit.SECONDS);
        if( error != null ) {
            throw new RuntimeException("Login failed:" + error);
        }
        // ed is set only here, so items, blueprint and findCharacter depend on enter() having
        // reached this point.
        ed = client.getServices().getService(EntityDataClientService.class).getEntityData();
        EntityId userEntity = accounts.getUserEntity();
        // Reuses an existing character of this name made by this user; otherwise it asks the
        // server for one and polls for it.
        EntityId found = findCharacter(character, userEntity);
        if( found == null ) {
            println("Creating character:" + character);
            accounts.createCharacter(character);
            // Polls up to 50 times, 100 ms apart (about five seconds), until the new character
            // appears in the entity data.
            for( int i = 0; i < 50 && found == null; i++ ) {
                Thread.sleep(100);
                found = findCharacter(character, userEntity);
            }
        }
        // The server answers with setAvatar, which completes the future waited on next.
        accounts.enterWorld(found);
        return avatar.get(30, TimeUnit.SECONDS);
    }

    /**
     * Returns the first entity named exactly so whose CreatedBy creator is this user, or null when
     * none matches; entities lacking either Name or CreatedBy are not considered.
     */
    protected EntityId findCharacter( String name, EntityId user ) {
        for( EntityId e : ed.findEntities(Filters.fieldEquals(Name.class, "name", name), Name.class, CreatedBy.class) ) {
            if( user.equals(ed.getComponent(e, CreatedBy.class).getCreatorId()) ) {
                return e;
            }
        }
        return null;
    }

    /**
     *  Runs one typed line: a local command, or else the server shell's.
     */
    public void execute( String line ) {
        // The first word selects the command and the rest is passed on as one raw string, so say
        // hello  there gives say with hello  there; a bare word passes null args.
        line = line.trim();
        if( line.isEmpty() ) {
            return;
        }
        int split = line.indexOf(' ');
        String cmd = split < 0 ? line : line.substring(0, split);
        String args = split < 0 ? null : line.substring(split + 1);
        try {
            // Names with no local command are forwarded unchanged to the server shell.
            if( shell.getCommand(cmd) == null ) {
                new PassthroughCommand(session, cmd).execute(shell, args);
            } else {
                shell.execute(cmd, args);
            }
        } catch( RuntimeException e ) {
            // Failures, parse errors included, are printed instead of ending the input loop.
            println("Error:" + e.getMessage());
        }
    }

    public AccountClientService getAccounts() {
        return accounts;
    }

    public GameSessionClientService getSession() {
        return session;
    }

    public void close() {
        // Only an open connection is closed, so a second close does nothing.
        if( client.isConnected() ) {
            client.close();
        }
    }

    /**
     * Local command that gets its arguments as whitespace-separated tokens, with an empty array
     * when none were given.
     */
    private abstract class TypedCommand extends AbstractShellCommand {
        TypedCommand( String help ) {
            super(help);
        }

        abstract void run( String[] args );

        @Override
        public Object execute( CommandShell shell, String args ) {
            // Blanks at both ends are trimmed before splitting, so "  1  2 3 " gives [1, 2, 3].
            run(args == null ? new String[0] : args.trim().split("\\s+"));
            return null;
        }
    }

    public static void main( String... args ) throws Exception {
        // jME logs every serializer registration at INFO
        java.util.logging.Logger.getLogger("com.jme3").setLevel(java.util.logging.Level.WARNING);
        // Host defaults to localhost and port to DEFAULT_PORT.
        ConsoleClient cc = new ConsoleClient(System.getProperty("zenratia.host", "localhost"),
                                             Integer.getInteger("zenratia.port", GameConstants.DEFAULT_PORT),
                                             System.out::println);
        String user = System.getProperty("zenratia.user", "player");
        try {
            // Defaults are password secret and a character named after the user plus -character;
            // an account is created only when zenratia.create is true.
            cc.enter(user, System.getProperty("zenratia.password", "secret"),
                     System.getProperty("zenratia.character", user + "-character"),
                     Boolean.getBoolean("zenratia.create"));
        } catch( Exception e ) {
            // Closing the connection lets the program end
            cc.println("Error:" + e.getMessage());
            cc.close();
            return;
        }
        cc.println("Entered the world. Type 'help' for commands.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Every line up to end of input goes to execute(), which reports its own errors.
        for( String line; (line = in.readLine()) != null; ) {
            cc.execute(line);
        }
        cc.close();
    }
}
