package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

import java.util.Map;

/**
 *  An RMI interface for account management such as login and
 *  account creation.
 *
 */
public interface AccountSession {
    /**
     * Reliable asynchronous calls return nothing; results come back through AccountListener
     * callbacks.
     */
    @Asynchronous(reliable = true)
    public void knock();
    
    @Asynchronous(reliable = true)
    public void login( String accountName, Map<String, Object> credentials );
    
    @Asynchronous(reliable = true)
    public void createAccount( String accountName, Map<String, Object> credentials );
    
    /**
     * Synchronous call: blocks until the server answers.
     */
    public EntityId getUserEntity();
    
    /**
     *  Creates a new character owned by this account with a
     *  dynamic list of entity components.
     */
    @Asynchronous(reliable = true)
    public void createCharacter( String name, EntityComponent... components );
    
    /**
     * Synchronous, unlike createCharacter, so the caller waits until the server has handled the
     * entry.
     */
    public void enterWorld( EntityId character );
    
    public EntityId getWorldEntity();    
}
