/*
 * Carries an account and the network connection it relates to as the payload for four event types:
 * account creation, edit, log-on and log-off. Both values are set once in the constructor and only
 * read afterwards, and toString leaves out whichever of them is null.
 */
package zenratia.net;

import com.google.common.base.MoreObjects;
import com.jme3.network.HostedConnection;
import com.simsilica.account.Account;
import com.simsilica.event.EventType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountEvent {

    static Logger log = LoggerFactory.getLogger(AccountEvent.class);
    
    /**
     * Each event type is registered by name with AccountEvent as its payload class, so listeners
     * for any of these four receive an instance of this class.
     */
    public static EventType<AccountEvent> accountCreated = EventType.create("AccountCreated", AccountEvent.class);
    public static EventType<AccountEvent> accountEdited = EventType.create("AccountEdited", AccountEvent.class);
    public static EventType<AccountEvent> accountLoggedOn = EventType.create("AccountLoggedOn", AccountEvent.class);
    public static EventType<AccountEvent> accountLoggedOff = EventType.create("AccountLoggedOff", AccountEvent.class);

    private final Account account;
    private final HostedConnection connection;
 
    /**
     * Either argument may be null; the constructor stores both as given without checking them.
     */
    public AccountEvent( Account account, HostedConnection connection ) {
        this.account = account;
        this.connection = connection;
    }

    public Account getAccount() {
        return account;
    }
    
    public HostedConnection getConnection() {
        return connection;
    }
    
    @Override   
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .omitNullValues()
                .add("account", account)
                .add("connection", connection)
                .toString();
    }    
}
