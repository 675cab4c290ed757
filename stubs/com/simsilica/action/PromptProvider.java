// Stand-in for com.simsilica.action.PromptProvider: where an ActionEnvironment sends the prompts and
// option lists its actions answer with (the server forwards them to the player's client).
package com.simsilica.action;

import java.util.List;

public interface PromptProvider<A, T> {

    public void showPrompt( T target, PromptType type, String prompt );

    public void showOptions( T target, List<Option<T>> options );
}
