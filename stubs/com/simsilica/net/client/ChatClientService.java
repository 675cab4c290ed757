// Stand-in for the chat client service: sends chat and asks for the player names over jME RMI,
// and relays the server's chat callbacks to the registered ChatSessionListeners.
package com.simsilica.net.client;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.net.server.ChatSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatClientService extends AbstractClientService {

    static Logger log = LoggerFactory.getLogger(ChatClientService.class);

    private RmiClientService rmiService;
    private ChatSession delegate;
    private final List<ChatSessionListener> listeners = new CopyOnWriteArrayList<>();

    public ChatClientService() {
    }

    public void sendMessage( String message ) {
        getDelegate().sendMessage(message);
    }

    /** A remote call: do not make it from a network callback. */
    public List<String> getPlayerNames() {
        return getDelegate().getPlayerNames();
    }

    public void addChatSessionListener( ChatSessionListener l ) {
        listeners.add(l);
    }

    public void removeChatSessionListener( ChatSessionListener l ) {
        listeners.remove(l);
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        rmiService = getService(RmiClientService.class);
        if( rmiService == null ) {
            throw new RuntimeException("ChatClientService requires RMI service");
        }
        rmiService.share(new ChatSessionListener() {
            public void playerJoined( int clientId, String playerName ) {
                for( ChatSessionListener l : listeners ) {
                    l.playerJoined(clientId, playerName);
                }
            }

            public void newMessage( int clientId, String playerName, String message ) {
                for( ChatSessionListener l : listeners ) {
                    l.newMessage(clientId, playerName, message);
                }
            }

            public void playerLeft( int clientId, String playerName ) {
                for( ChatSessionListener l : listeners ) {
                    l.playerLeft(clientId, playerName);
                }
            }
        }, ChatSessionListener.class);
    }

    private ChatSession getDelegate() {
        if( delegate == null ) {
            delegate = rmiService.getRemoteObject(ChatSession.class);
            if( delegate == null ) {
                throw new RuntimeException("No chat session found");
            }
        }
        return delegate;
    }
}
