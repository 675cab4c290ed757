/*
 * Implements all four GameSessionListener callbacks with empty bodies, so a subclass overrides
 * only the events it needs and silently ignores the rest.
 */
package zenratia.net;

import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;

import java.util.List;

/**
 *  A do-nothing game session listener that others can subclass.
 *
 */
public class DefaultGameSessionListener implements GameSessionListener {
 
    public void setAvatar( EntityId e ) {
    }

    public void newConsoleMessage( String msg ) {
    }
 
    public void showPrompt( EntityId invoker, PromptType type, String prompt ) {
    }
    
    public void showOptions( EntityId invoker, List<Option<EntityId>> options ) {
    }
}
