package zenratia.net.server;

import com.google.common.base.Supplier;
import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rmi.RmiRegistry;
import com.simsilica.account.Account;
import com.simsilica.account.AccountManager;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.event.EventBus;
import com.simsilica.event.PlayerEntityEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import zenratia.net.AccountEvent;
import zenratia.net.AccountListener;
import zenratia.net.AccountSession;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The hosted service that handles the main account stuff.
 *
 */
public class AccountHostedService extends AbstractHostedConnectionService {

    static Logger log = LoggerFactory.getLogger(AccountHostedService.class);

    private static final String ATTRIBUTE_ACCOUNT = Account.class.getName();
    private static final String ATTRIBUTE_SESSION = AccountHostedService.class.getName();

    private RmiHostedService rmiService;
    private int channel;
    private WorldManager worldManager;
    private EntityData ed;
    private AccountManager accounts;
    private Supplier<String> tokenSupplier;

    public AccountHostedService( WorldManager worldManager, EntityData ed, Supplier<String> tokenSupplier ) {
        this(worldManager, ed, tokenSupplier, -2);
    }

    public AccountHostedService( WorldManager worldManager, EntityData ed, Supplier<String> tokenSupplier, int channel ) {
        this.worldManager = worldManager;
        this.ed = ed;
        this.channel = channel;
        this.tokenSupplier = tokenSupplier;
    }

    public AccountHostedService( WorldManager worldManager, EntityData ed, AccountManager accounts ) {
        this(worldManager, ed, accounts, -2);
    }

    public AccountHostedService( WorldManager worldManager, EntityData ed, AccountManager accounts, int channel ) {
        this.worldManager = worldManager;
        this.ed = ed;
        this.channel = channel;
        this.accounts = accounts;
    }

    /**
     * Returns the account stored at login, or null before a successful login.
     */
    public static Account getAccount( HostedConnection conn ) {
        return conn.getAttribute(ATTRIBUTE_ACCOUNT);
    }

    protected AccountSessionImpl getSession( HostedConnection conn ) {
        return conn.getAttribute(ATTRIBUTE_SESSION);
    }

    @Override
    protected void onInitialize( HostedServiceManager serviceManager )
    {
        // Grab our dependencies
        rmiService = getService(RmiHostedService.class);
        if( rmiService == null ) {
            throw new RuntimeException(getClass().getSimpleName() + " requires an RMI service.");
        }
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        log.debug("startHostingOnConnection(" + conn + ")");
        AccountSessionImpl session = new AccountSessionImpl(conn);
        // The session is kept on the connection under this class's name so that
        // stopHostingOnConnection can find and close it.
        conn.setAttribute(ATTRIBUTE_SESSION, session);

        // Set up the RMI object
        RmiRegistry rmi = rmiService.getRmiRegistry(conn);
        // The channel is cast to a byte, so only values from -128 to 127 pass unchanged; the
        // shorter constructors pass -2.
        rmi.share((byte)channel, session, AccountSession.class);
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
        log.debug("stopHostingOnConnection(" + conn + ")");
        AccountSessionImpl session = getSession(conn);
        if( session != null ) {
            session.close();
            // Clearing the attribute means a repeated stop call finds no session and publishes
            // nothing.
            conn.setAttribute(ATTRIBUTE_SESSION, null);
        }
    }

    private class AccountSessionImpl implements AccountSession, AccountListener {

        private HostedConnection conn;
        private AccountListener callback;
        private EntityId userEntity;
        private boolean loggedIn;
        private String randomSalt;
        private Account account;

        public AccountSessionImpl( HostedConnection conn ) {
            this.conn = conn;
        }

        /**
         *  Called by the owning account service when the connection is
         *  closed.
         */
        public void close() {
            // Only a session that reached a successful login publishes a logoff event.
            if( loggedIn ) {
                EventBus.publish(AccountEvent.accountLoggedOff, new AccountEvent(account, conn));
            }
        }

        protected AccountListener getCallback() {
            // The client's listener is looked up once and reused. The client must have shared an
            // AccountListener over RMI before the first challenge or status call, or this throws.
            if( callback == null ) {
                RmiRegistry rmi = rmiService.getRmiRegistry(conn);
                callback = rmi.getRemoteObject(AccountListener.class);
                if( callback == null ) {
                    throw new RuntimeException("Unable to locate client callback for AccountListener");
                }
            }
            return callback;
        }

        protected void checkLoggedIn() {
            if( !loggedIn ) {
                // It could actually checks what the specific error might be here
                // and send it but there's really no need.  The deal is the connection
                // details don't match their expectations to continue and so we'll just
                // hang up.
                throw new RuntimeException("Permission denied");
            }
        }

        @Override
        public void knock() {
            // The user is asking to play so we need to send them a random
            // salt and then run the gammut of tests.
            if( tokenSupplier != null ) {
                // All knocks must just send the token to authorize the login.
                challenge("nosalt", new ArrayList<>(Arrays.asList("token")));
            } else {
                // A fresh salt is made for each knock and login hands the latest one to the
                // account manager. It is null if login arrives before any knock.
                randomSalt = UUID.randomUUID().toString();
                challenge(randomSalt, accounts.getCredentialTypes());
            }
        }

        @Override
        public void login( String userId, Map<String,Object> credentials ) {
            log.info("login(" + userId + ")");
            // Null or empty credentials are refused before any mechanism is tried, and this also
            // sets loggedIn to false.
            if( credentials == null || credentials.isEmpty() ) {
                loginStatus(false, "No user credentials supplied");
                return;
            }

            if( accounts != null ) {
                try {
                    account = accounts.login(userId, randomSalt, credentials);
                } catch( Exception e ) {
                    log.error("Login failed for:" + userId, e);
                    loginStatus(false, "Authentication failed.");
                    return;
                }
            } else if( tokenSupplier != null ) {
                // Let's just special-case this since the token
                // mechanism is really outside of what the account manager
                // system was designed for.
                String token = (String)credentials.get("token");
                // On this path account is never assigned and stays null, so the connection
                // attribute and the logged-on event below carry null.
                if( token == null ) {
                    loginStatus(false, "Token login required and no token supplied.");
                    return;
                } else if( !Objects.equals(token, tokenSupplier.get()) ) {
                    loginStatus(false, "Invalid user or credentials");
                    return;
                }
            } else {
                loginStatus(false, "No authentication mechanism configured");
                return;
            }

            // No need for failed login attempts when tokens are
            // involved because there is no user database.


            // Make sure our entity exists... if the authentication
            // system itself didn't create it.
            // Note: this is highly specific to how we chose to do
            // entities for our network users.
            this.userEntity = ed.findEntity(Filters.fieldEquals(Name.class, "name", userId), Name.class);
            // The user entity is matched by a Name component equal to userId, which is what
            // createAccount creates. An account without that entity cannot log in.
            if( userEntity == null ) {
                loginStatus(false, "Failed to find user entity.");

                // Also log off the account at this point or even
                // unload it to force failure of all current sessions.
                account = null;
                return;
            }

            log.info("Logged in userId:" + userId + "  entity:" + userEntity);

            // Login is successful
            conn.setAttribute(ATTRIBUTE_ACCOUNT, account);

            EventBus.publish(AccountEvent.accountLoggedOn, new AccountEvent(account, conn));

            // loginStatus is the only place loggedIn changes, so this is what unlocks
            // getUserEntity, createCharacter and enterWorld. Any later failed login call sets it
            // back to false.
            loginStatus(true, null);
        }

        @Override
        public void createAccount( String userId, Map<String,Object> credentials ) {
            log.info("createAccount(" + userId + ")");

            // We make a "remote-safe" copy of the credentials in case the
            // provider decides to convert the map to a more fancy versoin.
            Map<String,Object> info = new HashMap<String,Object>();
            // The copy runs outside the try, so a null credentials map throws to the caller
            // instead of being reported through accountStatus.
            info.putAll(credentials);

            try {
                // With the token constructors accounts is null, so this fails inside the try and
                // is reported as a failed creation.
                Account acct = accounts.createAccount(userId, info);

                // See if we already have an entity for this user
                EntityId user = ed.findEntity(Filters.fieldEquals(Name.class, "name", userId), Name.class);
                // An existing entity with this Name is reused rather than duplicated, and only a
                // warning is logged.
                if( user != null ) {
                    log.warn("userID:" + userId + "  seems to already have an entity:" + user);
                } else {
                    // Set up an empty entity at this point or leave it
                    // until the user actually creates a character?
                    user = ed.createEntity();
                    ed.setComponents(user, new Name(userId));
                }

                EventBus.publish(AccountEvent.accountCreated, new AccountEvent(acct, conn));

                accountStatus(true, null);
            } catch( Exception e ) {
                log.error("Failed to create account for:" + userId, e);
                accountStatus(false, "Account creation failed:" + e.getMessage());
            }
        }

        @Override
        public EntityId getUserEntity() {
            checkLoggedIn();
            return userEntity;
        }

        @Override
        public void createCharacter( String name, EntityComponent... components ) {
            // Unlike the other calls, this one returns silently instead of throwing when not
            // logged in.
            if( !loggedIn ) {
                return;
            }

            EntityId character = ed.createEntity();
            // Name and CreatedBy are set after the client's components, so they replace any of the
            // same type that the client supplied.
            ed.setComponents(character, components);
            ed.setComponents(character, new Name(name), new CreatedBy(userEntity));

            EventBus.publish(PlayerEntityEvent.playerEntityCreated, new PlayerEntityEvent(character, conn));
        }

        @Override
        public void enterWorld( EntityId character ) {
            checkLoggedIn();

            log.info("enterWorld(" + character + ")");
 
            // Make sure that the character entity is indeed theirs
            CreatedBy creator = ed.getComponent(character, CreatedBy.class);
            // A character without CreatedBy, or one created by another user entity, is rejected
            // before any joining event is published.
            if( creator == null ) {
                throw new RuntimeException("Invalid character:" + character);
            }

            log.info("  owner:" + creator);

            // Make sure it's theirs
            if( !Objects.equals(userEntity, creator.getCreatorId()) ) {
                throw new RuntimeException("Invalid character:" + character + " for player:" + userEntity);
            }
            EventBus.publish(PlayerEntityEvent.playerEntityJoining, new PlayerEntityEvent(character, conn));

            // Now we can start the game session
            GameSessionHostedService gameSession = getService(GameSessionHostedService.class);
            // The game session starts only after the ownership checks pass and the joining event
            // is published.
            gameSession.startHostingOnConnection(conn, character);
        }

        @Override
        public EntityId getWorldEntity() {
            return worldManager.getWorldEntity();
        }

        @Override
        public void challenge( String randomSalt, List<String> caps ) {
            getCallback().challenge(randomSalt, caps);
        }

        @Override
        public void loginStatus( boolean loggedIn, String message ) {
            this.loggedIn = loggedIn;
            getCallback().loginStatus(loggedIn, message);
        }

        @Override
        public void accountStatus( boolean success, String message ) {
            getCallback().accountStatus(success, message);
        }
    }
}
