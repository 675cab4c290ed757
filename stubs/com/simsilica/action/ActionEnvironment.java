// Stand-in for com.simsilica.action.ActionEnvironment: one activator's (player's) place to run
// actions: a live variable map (shared with the player's shell) and the PromptProvider that
// the actions' prompts and options go to.
package com.simsilica.action;

import com.google.common.base.MoreObjects;

import java.util.*;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionEnvironment<A, T> {

    static Logger log = LoggerFactory.getLogger(ActionEnvironment.class);

    private final ObjectTypeRegistry<A, T> registry;
    private final A activator;
    private final Map<String, Object> variables = Collections.synchronizedMap(new HashMap<>());
    private PromptProvider<A, T> promptProvider;

    public ActionEnvironment( ObjectTypeRegistry<A, T> registry, A activator ) {
        this.registry = registry;
        this.activator = activator;
    }

    public A getActivator() {
        return activator;
    }

    public void setPromptProvider( PromptProvider<A, T> promptProvider ) {
        this.promptProvider = promptProvider;
    }

    public PromptProvider<A, T> getPromptProvider() {
        return promptProvider;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVar( String name, Object value ) {
        variables.put(name, value);
    }

    public Object getVar( String name ) {
        return variables.get(name);
    }

    /**
     *  Runs the action of the target's type, or of the default type when the target's type
     *  lacks it. The script sees the global bindings, the variables, and activator, target,
     *  context, env and parms. Returns what the script returns.
     */
    public Object runAction( T target, String actionName, Object... parms ) {
        ObjectType<A, T> type = registry.getType(target);
        ObjectType<A, T> runner = type;
        if( runner == null || !runner.hasAction(actionName) ) {
            runner = registry.getDefaultType();
        }
        if( runner == null || !runner.hasAction(actionName) ) {
            throw new IllegalArgumentException("No action '" + actionName + "' for "
                        + (type == null ? "untyped object" : "type " + type.getName()) + ":" + target);
        }
        if( log.isDebugEnabled() ) {
            log.debug("runAction(" + target + ", " + actionName + ", " + Arrays.asList(parms) + ") type:" + runner.getName());
        }
        Map<String, Object> bindings = new HashMap<>(registry.getModManager().getGlobalBindings());
        synchronized( variables ) {
            bindings.putAll(variables);
        }
        bindings.put("activator", activator);
        bindings.put("target", target);
        bindings.put("context", registry.getContext(target));
        bindings.put("env", this);
        bindings.put("parms", parms == null ? new Object[0] : parms);
        return runner.run(actionName, bindings);
    }

    public void prompt( T target, PromptType type, String prompt ) {
        requirePrompts().showPrompt(target, type, prompt);
    }

    public void options( T target, List<Option<T>> options ) {
        requirePrompts().showOptions(target, options);
    }

    private PromptProvider<A, T> requirePrompts() {
        if( promptProvider == null ) {
            throw new IllegalStateException("No prompt provider set for:" + activator);
        }
        return promptProvider;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("activator", activator)
                .add("variables", variables.keySet())
                .toString();
    }
}
