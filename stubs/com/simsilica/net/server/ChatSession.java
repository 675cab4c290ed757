// Stand-in for the chat RMI session a connection calls on the server.
package com.simsilica.net.server;

import com.jme3.network.service.rmi.Asynchronous;

import java.util.List;

public interface ChatSession {
    /** Sends the text to every connection in the chat as "<name>: text". */
    @Asynchronous(reliable = true)
    void sendMessage( String message );

    /** The names of the players in the chat. */
    List<String> getPlayerNames();
}
