/*
 * Declares the four server-to-client callbacks for a character's session: avatar assignment,
 * console text, prompts and option lists. Each is marked with @Asynchronous with no arguments, so
 * the caller does not wait for a result.
 */
package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;

import java.util.List;

/**
 *  Listens for character-specific information like
 *  console output and prompts.
 *
 */
public interface GameSessionListener {
 
    @Asynchronous()
    public void setAvatar( EntityId e );

    @Asynchronous()
    public void newConsoleMessage( String msg );
    
    @Asynchronous()
    public void showPrompt( EntityId target, PromptType type, String prompt );

    @Asynchronous()
    public void showOptions( EntityId target, List<Option<EntityId>> options );
}
