/*
 * Forwards GameSession calls to the server's remote GameSession object, and relays server
 * callbacks from one shared callback to each registered GameSessionListener. onInitialize must run
 * first: it fetches the RMI service, shares the callback and takes the string index from the
 * entity data service. The remote object is looked up on first use. Commands and actions given by
 * name are converted to integer ids through that index before they are sent. Cell arrays are
 * fetched as bytes, decoded and kept in a cache.
 */
package zenratia.net.client;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;
import com.simsilica.es.StringIndex;
import com.simsilica.es.client.EntityDataClientService;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mworld.io.CellArrayProtocol;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zenratia.es.MovementInput;
import zenratia.net.BlueprintData;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A client-side service for handling a game session.
 *
 *  Forwards GameSession calls to the server-side object and relays server callbacks to
 *  registered listeners.
 *
 */
public class GameSessionClientService extends AbstractClientService 
                                         implements GameSession {
                                  
    static Logger log = LoggerFactory.getLogger(GameSessionClientService.class);
 
    private RmiClientService rmiService;
 
    private GameSession delegate;
    private GameSessionCallback sessionCallback = new GameSessionCallback();    
    private List<GameSessionListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Maps command and action names to the integer ids sent to the server. It is set in
     * onInitialize, so the string overloads only work after that has run.
     */
    private StringIndex strings;
    
    /**
     * Weak values let a cached cell array be dropped once nothing else holds it, after which the
     * next request for it fetches it from the server again.
     */
    private LoadingCache<CellArrayId, CellArray> cellArrayCache;
          
    public GameSessionClientService() {
        
        this.cellArrayCache = CacheBuilder.newBuilder()
                                .weakValues()
                                .build( new CacheLoader<CellArrayId, CellArray>() {
                                
                                    public CellArray load( CellArrayId key ) {
                                        // Runs on a cache miss: it makes a remote fetch by the
                                        // id's long value and decodes the result with
                                        // CellArrayProtocol.
                                        byte[] bytes = getCellArrayBytes( key.getId() );
                                        return CellArrayProtocol.fromBytes(bytes);
                                    }                            
                                } );        
    }
 
    public EntityId getCharacter() {
        return getDelegate().getCharacter();
    }

    public EntityId getAvatar() {
        return getDelegate().getAvatar();
    }

    public void setMovementInput( MovementInput input ) {
        getDelegate().setMovementInput(input);
    }

    public void executeShell( String cmd ) {
        getDelegate().executeShell(cmd);
    }

    public void executeCommand( int cmdId, EntityId subject, Object... parms ) {
        getDelegate().executeCommand(cmdId, subject, parms);
    }

    public void executeCommand( String cmd, EntityId subject, Object... parms ) {
        // Passing false only looks the name up without adding it. A negative id means the name is
        // unknown, and the call fails before anything is sent.
        int id = strings.getStringId(cmd, false);
        if( id < 0 ) {
            throw new IllegalArgumentException("No command defined:" + cmd );
        }
        executeCommand(id, subject, parms);
    }

    public void runAction( EntityId target, int actionId, Object... parms ) {
        getDelegate().runAction(target, actionId, parms);
    }

    public void runAction( EntityId target, String actionName, Object... parms ) {
        int id = strings.getStringId(actionName, false);
        if( id < 0 ) {
            throw new IllegalArgumentException("No action ID defined for:" + actionName );
        }
        runAction(target, id, parms);
    }

    public byte[] getCellArrayBytes( long id ) {
        return getDelegate().getCellArrayBytes(id);
    }

    public CellArray getCellArray( CellArrayId id ) {
        // getUnchecked reports any failure from the loader as an unchecked exception rather than a
        // checked one.
        return cellArrayCache.getUnchecked(id);
    }

    public void saveBlueprintData( BlueprintData bpData, byte[] cellArray ) {
        getDelegate().saveBlueprintData(bpData, cellArray);
    }

    public void saveBlueprintData( BlueprintData bpData ) {
        // Encodes the transient cell array so it can travel as a separate byte argument next to
        // the record.
        byte[] bytes = CellArrayProtocol.toBytes(bpData.array);
        saveBlueprintData(bpData, bytes);
    }

    private GameSession getDelegate() {
        if( delegate == null ) {
            // Throws when the server has not yet provided a remote GameSession; delegate stays
            // null in that case, so a later call tries again.
            delegate = rmiService.getRemoteObject(GameSession.class);
            
            log.debug("delegate:" + delegate);
            if( delegate == null ) {
                throw new RuntimeException("No game session found");
            }
        }
        return delegate;
    } 
               
    public void addGameSessionListener( GameSessionListener l ) {
        listeners.add(l);
    }
 
    public void removeGameSessionListener( GameSessionListener l ) {
        listeners.remove(l);
    }
                          
    @Override
    protected void onInitialize( ClientServiceManager s ) {
        log.info("onInitialize(" + s + ")");

        // Make sure we have the RMI service so we can
        // make the RMI calls.
        this.rmiService = getService(RmiClientService.class);
        if( rmiService == null ) {
            throw new RuntimeException("GameSessionClientService requires RMI service");
        }
        log.info("Sharing session callback.");
        // Shared without a channel argument, unlike the account callback, which passes its own
        // channel.
        rmiService.share(sessionCallback, GameSessionListener.class);
        // Requires an EntityDataClientService to be registered; if it is absent, this call fails.
        this.strings = getService(EntityDataClientService.class).getEntityData().getStrings();
    } 
    
    @Override
    public void start() {
        log.debug("start()");
        super.start();
    }       
    
    private class GameSessionCallback implements GameSessionListener {
 
        public void setAvatar( EntityId avatar ) {
            log.info("setAvatar(" + avatar + ")"); 
            // Listeners are called in the order they were added, and an exception from one stops
            // the rest from receiving that event.
            for( GameSessionListener l : listeners ) {
                l.setAvatar(avatar);
            }           
        }

        public void newConsoleMessage( String msg ) {
            for( GameSessionListener l : listeners ) {
                l.newConsoleMessage(msg);
            }
        }

        public void showPrompt( EntityId target, PromptType type, String prompt ) {
            for( GameSessionListener l : listeners ) {
                l.showPrompt(target, type, prompt);
            }
        }

        public final void showOptions( EntityId target, List<Option<EntityId>> options ) {
            for( GameSessionListener l : listeners ) {
                l.showOptions(target, options);
            }        
        }
    }    
}
