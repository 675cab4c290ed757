/*
 * Implements all three AccountListener callbacks with empty bodies, so a subclass can override
 * just one, as AccountClientService does for accountStatus.
 */
package zenratia.net;

import java.util.List;

/**
 *  A do-nothing account listener.
 *
 */
public class DefaultAccountListener implements AccountListener {
    public void challenge( String randomSalt, List<String> loginCaps ) {}
    public void loginStatus( boolean loggedIn, String message ) {}
    public void accountStatus( boolean success, String message ) {}
}
