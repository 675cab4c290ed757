/*
 * Forwards each AccountSession call to the server's remote AccountSession object, and relays the
 * server's replies from one shared callback to every registered AccountListener. onInitialize must
 * run before any forwarding call, because it fetches the RMI service and shares the callback. The
 * remote object is looked up on first use and then kept. start sends a knock as soon as the
 * service starts. Listeners are kept in a copy-on-write list, so they can be added or removed
 * while a reply is being relayed.
 */
package zenratia.net.client;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import zenratia.net.AccountListener;
import zenratia.net.AccountSession;
import zenratia.net.DefaultAccountListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A client-side service for handling the account session.  The
 *  AccountListeners are notified of server events as they happen.
 *
 *  Forwards AccountSession calls to the server-side remote object and fans server callbacks out
 *  to registered listeners.
 *
 */
public class AccountClientService extends AbstractClientService 
                                  implements AccountSession {
                                  
    static Logger log = LoggerFactory.getLogger(AccountClientService.class);
 
    private RmiClientService rmiService;
    /**
     * This is the RMI channel the callback is shared on; the default constructor passes -2, and
     * onInitialize casts the value to a byte.
     */
    private int channel;
 
    private AccountSession delegate;
    private AccountSessionCallback sessionCallback = new AccountSessionCallback();    
    private List<AccountListener> listeners = new CopyOnWriteArrayList<>();
                    
    public AccountClientService() {
        this( -2 );
    } 
    
    public AccountClientService( int channel ) {
        this.channel = channel;
    }
 
    public void knock() {
        getDelegate().knock();
    }
    
    public void login( String accountName, Map<String, Object> credentials ) {
        getDelegate().login(accountName, credentials);
    }
 
    public void createAccount( String accountName, Map<String, Object> credentials ) {
        getDelegate().createAccount(accountName, credentials);
    } 

    /**
     * Registers a one-shot listener that passes the next accountStatus reply to the callback and
     * then removes itself, and only then sends the request. Adding the listener first means it is
     * in place before any reply can arrive. It fires on the first accountStatus received after it
     * is registered.
     */
    public void createAccount( String accountName, Map<String, Object> credentials, BiConsumer<Boolean, String> callback ) {
        listeners.add(new DefaultAccountListener() {
            public void accountStatus( boolean success, String message ) {
                callback.accept(success, message);
                // Removing the listener while the callback is iterating is allowed, because the
                // copy-on-write list iterates over a snapshot.
                listeners.remove(this);
            }
        });
        createAccount( accountName, credentials );
    } 

    public EntityId getUserEntity() {
        return getDelegate().getUserEntity();
    }

    public void createCharacter( String name, EntityComponent... components ) {
        getDelegate().createCharacter(name, components);
    }

    public void enterWorld( EntityId character ) {
        getDelegate().enterWorld(character);
    }
     
    public EntityId getWorldEntity() {
        return getDelegate().getWorldEntity();
    }
    
    public void addAccountListener( AccountListener l ) {
        listeners.add(l);
    }
 
    public void removeAccountListener( AccountListener l ) {
        listeners.remove(l);
    }
                          
    @Override
    protected void onInitialize( ClientServiceManager s ) {
        log.debug("onInitialize(" + s + ")");

        // Make sure we have the RMI service so we can
        // make the RMI calls.
        this.rmiService = getService(RmiClientService.class);
        if( rmiService == null ) {
            throw new RuntimeException("AccountClientService requires RMI service");
        }
        log.debug("Sharing session callback.");
        // The callback is shared under the AccountListener interface so the server can invoke it
        // remotely on this channel.
        rmiService.share((byte)channel, sessionCallback, AccountListener.class);
    } 
    
    @Override
    public void start() {
        log.debug("start()");
        super.start();
        // Knocking here also performs the delegate lookup if no earlier call has done it.
        getDelegate().knock();
    }       

    /**
     * Throws if no remote AccountSession is available yet; delegate stays null in that case, so
     * the next call tries the lookup again.
     */
    private AccountSession getDelegate() {
        if( delegate == null ) {
            delegate = rmiService.getRemoteObject(AccountSession.class);
            
            log.debug("delegate:" + delegate);
            if( delegate == null ) {
                throw new RuntimeException("No account session found");
            }
        }
        return delegate;
    } 
        
    private class AccountSessionCallback implements AccountListener {
 
        public void challenge( String randomSalt, List<String> caps ) {
            if( log.isTraceEnabled() ) {
                log.trace("challenge(" + caps + ")"); 
            }           
            for( AccountListener l : listeners ) {
                l.challenge( randomSalt, caps );
            }           
        }

        public void loginStatus( boolean loggedIn, String message ) {
            if( log.isTraceEnabled() ) {
                log.trace("loginStatus(" + loggedIn + ", " + message + ")");
            }
            for( AccountListener l : listeners ) {
                l.loginStatus( loggedIn, message);
            }
        }

        public void accountStatus( boolean success, String message ) {
            if( log.isTraceEnabled() ) {
                log.trace("accountStatus(" + success + ", " + message + ")");
            }
            for( AccountListener l : listeners ) {
                l.accountStatus( success, message );
            }
        }
    }    
}
