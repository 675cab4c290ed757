// Stand-in for com.simsilica.action.PromptType: the kind of prompt an action sends to a player.
// Crosses jME RMI (GameSessionListener.showPrompt).
package com.simsilica.action;

public enum PromptType {
    /** A message to read; nothing is asked. */
    Info,
    /** Asks for a line of text. */
    Text,
    /** Asks for a yes/no answer. */
    Confirm
}
