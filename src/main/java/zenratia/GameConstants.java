package zenratia;

import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3d;

/**
 *  Game-wide constants shared by the server, the client and the simulation.
 */
public class GameConstants {

    /**
     *  Grid the physics space sorts bodies into; matches the 32 block world columns.
     */
    public static final Grid PHYSICS_GRID = new Grid(32);

    /**
     *  Coarser grid for large objects (claims and buildings) that are seen from farther away.
     */
    public static final Grid LARGE_OBJECT_GRID = new Grid(128);

    /**
     *  Gravity acceleration in units per second squared; y is negative (down).
     */
    public static final Vec3d DEFAULT_GRAVITY = new Vec3d(0, -20, 0);

    /**
     *  Name and protocol version that jME checks when a client connects;
     *  a client with a different version is refused.
     */
    public static final String GAME_NAME = "Zenratia";
    /**
     * The server and the console client both pass this value when connecting, so both must be
     * built with the same number.
     */
    public static final int PROTOCOL_VERSION = 1;

    /**
     * Used by the server, the console client and upgraded host entries that name no port.
     */
    public static final int DEFAULT_PORT = 4271;

    /**
     *  Length of one fixed game loop step: 60 steps a second.
     */
    public static final long STEP_NANOS = 1_000_000_000L / 60;

    /**
     *  Folder, relative to the working directory, that holds the world library.
     */
    public static final String DEFAULT_WORLD_DIR = "worlds";

    /**
     * Holds constants only and is never instantiated.
     */
    private GameConstants() {
    }
}
