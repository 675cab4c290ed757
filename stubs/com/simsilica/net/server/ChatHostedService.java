// Stand-in for the chat hosted service: every connection gets a ChatSession over jME RMI; a
// connection joins the chat under a player name (startHostingOnConnection(conn, name)), and its
// messages, joins and leaves go to every joined connection through its ChatSessionListener.
package com.simsilica.net.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rmi.RmiRegistry;
import com.simsilica.net.client.ChatSessionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatHostedService extends AbstractHostedConnectionService {

    static Logger log = LoggerFactory.getLogger(ChatHostedService.class);

    private static final String ATTRIBUTE_SESSION = ChatHostedService.class.getName();

    private RmiHostedService rmiService;
    private final List<ChatSessionImpl> players = new CopyOnWriteArrayList<>();

    public ChatHostedService() {
        super(true);
    }

    @Override
    protected void onInitialize( HostedServiceManager serviceManager ) {
        rmiService = getService(RmiHostedService.class);
        if( rmiService == null ) {
            throw new RuntimeException(getClass().getSimpleName() + " requires an RMI service.");
        }
    }

    /** Shares the (not yet joined) chat session with the connection. */
    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        if( getSession(conn) != null ) {
            return;
        }
        ChatSessionImpl session = new ChatSessionImpl(conn);
        conn.setAttribute(ATTRIBUTE_SESSION, session);
        rmiService.getRmiRegistry(conn).share(session, ChatSession.class);
    }

    /** Joins the connection to the chat under the player name. */
    public void startHostingOnConnection( HostedConnection conn, String playerName ) {
        log.debug("startHostingOnConnection(" + conn + ", " + playerName + ")");
        startHostingOnConnection(conn);
        ChatSessionImpl session = getSession(conn);
        if( session.name != null ) {
            leave(session);
        }
        session.name = playerName;
        players.add(session);
        broadcast(l -> l.playerJoined(conn.getId(), playerName));
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
        ChatSessionImpl session = getSession(conn);
        if( session != null ) {
            conn.setAttribute(ATTRIBUTE_SESSION, null);
            leave(session);
        }
    }

    public List<String> getPlayerNames() {
        List<String> result = new ArrayList<>();
        for( ChatSessionImpl p : players ) {
            result.add(p.name);
        }
        return result;
    }

    protected ChatSessionImpl getSession( HostedConnection conn ) {
        return conn.getAttribute(ATTRIBUTE_SESSION);
    }

    protected void leave( ChatSessionImpl session ) {
        if( !players.remove(session) ) {
            return;
        }
        broadcast(l -> l.playerLeft(session.conn.getId(), session.name));
        session.name = null;
    }

    protected void postMessage( ChatSessionImpl from, String message ) {
        String line = from.name + ": " + message;
        log.info("chat> " + line);
        broadcast(l -> l.newMessage(from.conn.getId(), from.name, line));
    }

    /** Tells every joined connection; one failing connection does not stop the others. */
    protected void broadcast( Consumer<ChatSessionListener> call ) {
        for( ChatSessionImpl p : players ) {
            ChatSessionListener l = p.getCallback();
            if( l == null ) {
                // The client has not shared its callback (yet)
                log.debug("No chat callback for:" + p.conn);
                continue;
            }
            try {
                call.accept(l);
            } catch( RuntimeException e ) {
                log.warn("Chat delivery failed to:" + p.conn, e);
            }
        }
    }

    private class ChatSessionImpl implements ChatSession {
        private final HostedConnection conn;
        private volatile String name;
        private ChatSessionListener callback;

        ChatSessionImpl( HostedConnection conn ) {
            this.conn = conn;
        }

        /** Null until the client has shared its ChatSessionListener. */
        ChatSessionListener getCallback() {
            if( callback == null ) {
                RmiRegistry rmi = rmiService.getRmiRegistry(conn);
                callback = rmi.getRemoteObject(ChatSessionListener.class);
            }
            return callback;
        }

        @Override
        public void sendMessage( String message ) {
            if( name == null ) {
                throw new RuntimeException("Not in the chat:" + conn);
            }
            postMessage(this, message);
        }

        @Override
        public List<String> getPlayerNames() {
            return ChatHostedService.this.getPlayerNames();
        }
    }
}
