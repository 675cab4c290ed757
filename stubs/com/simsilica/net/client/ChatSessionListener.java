// Stand-in for the chat RMI callback the server calls on each client (and the listener type
// that ChatClientService fans out to).
package com.simsilica.net.client;

import com.jme3.network.service.rmi.Asynchronous;

public interface ChatSessionListener {
    @Asynchronous(reliable = true)
    void playerJoined( int clientId, String playerName );

    /** message is the full chat line, "<playerName>: text". */
    @Asynchronous(reliable = true)
    void newMessage( int clientId, String playerName, String message );

    @Asynchronous(reliable = true)
    void playerLeft( int clientId, String playerName );
}
