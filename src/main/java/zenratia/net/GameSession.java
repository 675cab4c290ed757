package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.es.EntityId;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import zenratia.es.MovementInput;

/**
 *  An RMI interface for a game session.
 */
public interface GameSession {
    
    public EntityId getCharacter();
    
    public EntityId getAvatar();
    
    /**
     *  Sets the movement input for the avatar.
     */
    @Asynchronous(reliable = true)
    public void setMovementInput( MovementInput input );

    /**
     *  Executes a console command and forwards it to
     *  any systems that might be interested.
     */
    @Asynchronous(reliable = true)
    public void executeShell( String cmd );

    /**
     *  Executes a console command and forwards it to
     *  any systems that might be interested. But also passes
     *  the parms as a list.
     */
    @Asynchronous(reliable = true)
    public void executeCommand( int cmdId, EntityId subject, Object... parms );

    /**
     *  Executes a console command and forwards it to
     *  any systems that might be interested. But also passes
     *  the parms as a list.
     */
    public void executeCommand( String cmd, EntityId subject, Object... parms );

    /**
     *  Runs the specified action and assigns the supplied parms
     *  to it.
     */
    @Asynchronous(reliable = true)
    public void runAction( EntityId target, int actionId, Object... parms );

    /**
     *  Runs the specified action and assigns the supplied parms
     *  to it.
     */
    public void runAction( EntityId target, String actionName, Object... parms );

    /**
     *  Gets the cell array blob bytes from the server.
     */
    public byte[] getCellArrayBytes( long id );

    /**
     * Unlike getCellArrayBytes, this returns a decoded array rather than raw blob bytes.
     */
    public CellArray getCellArray( CellArrayId arrayId );

    /**
     *  Saves a blueprint data record back to the server for
     *  future use.
     */
    @Asynchronous(reliable = true)
    public void saveBlueprintData( BlueprintData bpData, byte[] cellArray );

    /**
     * Not asynchronous; implementations may encode the array and delegate to the two-argument
     * form.
     */
    public void saveBlueprintData( BlueprintData bpData );
}
