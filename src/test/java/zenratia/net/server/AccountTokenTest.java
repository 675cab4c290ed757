/*
 * Runs a bare jME network server with only RPC, RMI, entity data and account services over an
 * in-memory entity store holding a single user, bob. The account service is given a supplier of
 * the token that logins must present. A client connects and its listener pushes each challenge and
 * login reply into a queue, and the test walks through the refused logins before the one that
 * succeeds. Replies are taken from the queue in order, so each login call must produce exactly one
 * reply or later checks read the wrong one.
 */
package zenratia.net.server;

import com.jme3.network.Client;
import com.jme3.network.Network;
import com.jme3.network.Server;
import com.jme3.network.service.rmi.RmiClientService;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rpc.RpcClientService;
import com.jme3.network.service.rpc.RpcHostedService;
import com.simsilica.es.DefaultEntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.es.server.EntityDataHostedService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import zenratia.GameConstants;
import zenratia.net.DefaultAccountListener;
import zenratia.net.client.AccountClientService;

import static org.junit.jupiter.api.Assertions.*;

public class AccountTokenTest {

    private static final int PORT = 4308;

    /**
     * Sends a login with at most one credential entry, none when key is null, and returns the next
     * listener reply, or null if nothing arrives within 10 seconds.
     */
    private static String login( AccountClientService accounts, BlockingQueue<String> replies,
                                 String user, String key, String value ) throws Exception {
        Map<String, Object> creds = new HashMap<>();
        if( key != null ) {
            creds.put(key, value);
        }
        accounts.login(user, creds);
        return replies.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void tokenLogin() throws Exception {
        Server server = Network.createServer(GameConstants.GAME_NAME, GameConstants.PROTOCOL_VERSION, PORT, PORT);
        GameServer.registerClasses();
        DefaultEntityData ed = new DefaultEntityData();
        EntityId bob = ed.createEntity();
        ed.setComponent(bob, new Name("bob"));
        server.getServices().addServices(new RpcHostedService(), new RmiHostedService(), new EntityDataHostedService(ed),
                                         new AccountHostedService(null, ed, () -> "s3cret"));
        server.start();
        Client client = null;
        try {
            // Connects over loopback to the same port; the client services are added before start,
            // which sends the first request.
            client = Network.connectToServer(GameConstants.GAME_NAME, GameConstants.PROTOCOL_VERSION, "127.0.0.1", PORT);
            AccountClientService accounts = new AccountClientService();
            client.getServices().addServices(new RpcClientService(), new RmiClientService(), accounts);
            BlockingQueue<String> replies = new LinkedBlockingQueue<>();
            accounts.addAccountListener(new DefaultAccountListener() {
                public void challenge( String salt, List<String> caps ) {
                    replies.add(salt + " " + caps);
                }

                public void loginStatus( boolean loggedIn, String message ) {
                    replies.add(loggedIn + " " + message);
                }
            });
            // The client knocks as it starts
            client.start();
            // The challenge carries no salt and lists token as the only capability.
            assertEquals("nosalt [token]", replies.poll(10, TimeUnit.SECONDS));

            assertEquals("false No user credentials supplied", login(accounts, replies, "bob", null, null));
            // Even the correct secret is refused when it is sent as a password, because this
            // service requires a token.
            assertEquals("false Token login required and no token supplied.",
                         login(accounts, replies, "bob", "password", "s3cret"));
            // A wrong token for a real user fails on credentials, while the right token for the
            // unknown alice fails on the user lookup.
            assertEquals("false Invalid user or credentials", login(accounts, replies, "bob", "token", "guess"));
            assertEquals("false Failed to find user entity.", login(accounts, replies, "alice", "token", "s3cret"));
            // Before any successful login, getUserEntity throws with a permission error.
            RuntimeException denied = assertThrows(RuntimeException.class, accounts::getUserEntity);
            assertTrue(denied.getMessage().contains("Permission denied"), denied.getMessage());

            // Success comes back as true with a null message.
            assertEquals("true null", login(accounts, replies, "bob", "token", "s3cret"));
            assertEquals(bob, accounts.getUserEntity());
        } finally {
            // client stays null if connectToServer threw, and isStarted is false if start was
            // never reached, so close runs only for a running client.
            if( client != null && client.isStarted() ) {
                client.close();
            }
            server.close();
        }
    }
}
