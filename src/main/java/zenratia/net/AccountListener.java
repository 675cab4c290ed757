package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;

import java.util.List;

/**
 *  Receives account-related responses from the server such as
 *  login challenges, login status, and account creation status.
 *
 */
public interface AccountListener {

    /**
     * All callbacks are reliable and asynchronous, so the server does not wait for the client to
     * handle them.
     */
    @Asynchronous(reliable = true)
    public void challenge( String randomSalt, List<String> loginCaps );

    @Asynchronous(reliable = true)
    public void loginStatus( boolean loggedIn, String message );

    @Asynchronous(reliable = true)
    public void accountStatus( boolean success, String message ) ;
}
