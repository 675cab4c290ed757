// Stand-in for com.simsilica.action.ObjectType: one object type defined by a mod resource
// (see ModManager): its type vars and its actions, small Groovy scripts compiled on first use.
package com.simsilica.action;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.script.*;

public class ObjectType<A, T> {

    private final String name;
    private final Map<String, Object> vars;
    private final Map<String, String> actions;
    private final String scriptPrefix;
    private final ScriptEngine engine;
    private final Map<String, CompiledScript> compiled = new ConcurrentHashMap<>();

    /**
     *  'vars' are the type vars as read from JSON, 'actions' maps action names to Groovy source
     *  and 'scriptPrefix' (imports and API helpers) is compiled in front of every action.
     */
    public ObjectType( String name, Map<String, Object> vars, Map<String, String> actions,
                       String scriptPrefix, ScriptEngine engine ) {
        this.name = name;
        this.vars = vars == null ? Collections.emptyMap() : vars;
        this.actions = actions == null ? Collections.emptyMap() : actions;
        this.scriptPrefix = scriptPrefix == null ? "" : scriptPrefix;
        this.engine = engine;
    }

    public String getName() {
        return name;
    }

    public Set<String> getActionNames() {
        return Collections.unmodifiableSet(actions.keySet());
    }

    public boolean hasAction( String action ) {
        return actions.containsKey(action);
    }

    /**
     *  Returns the type var converted to the class of the default value: a JSON array
     *  [x, y, z] becomes a Vec3d, or for a Quatd the rotation from those angles (radians).
     */
    @SuppressWarnings("unchecked")
    public <V> V getTypeVar( String var, V defaultValue ) {
        Object value = vars.get(var);
        if( value == null || defaultValue == null || defaultValue.getClass().isInstance(value) ) {
            return value == null ? defaultValue : (V)value;
        }
        Class<?> type = defaultValue.getClass();
        if( value instanceof List && ((List<?>)value).size() == 3 ) {
            List<?> list = (List<?>)value;
            double x = ((Number)list.get(0)).doubleValue();
            double y = ((Number)list.get(1)).doubleValue();
            double z = ((Number)list.get(2)).doubleValue();
            if( type == Vec3d.class ) {
                return (V)new Vec3d(x, y, z);
            } else if( type == Quatd.class ) {
                return (V)new Quatd().fromAngles(x, y, z);
            }
        } else if( value instanceof Number ) {
            Number n = (Number)value;
            if( type == Integer.class ) return (V)Integer.valueOf(n.intValue());
            if( type == Long.class ) return (V)Long.valueOf(n.longValue());
            if( type == Float.class ) return (V)Float.valueOf(n.floatValue());
            if( type == Double.class ) return (V)Double.valueOf(n.doubleValue());
        } else if( type == String.class ) {
            return (V)String.valueOf(value);
        }
        throw new IllegalArgumentException("Type var '" + var + "' of " + name + " is " + value
                                           + ", not a " + type.getSimpleName());
    }

    /**
     *  Runs the named action's script with the given bindings and returns what it returns.
     */
    public Object run( String action, Map<String, Object> bindings ) {
        String source = actions.get(action);
        if( source == null ) {
            throw new IllegalArgumentException("Object type " + name + " has no action:" + action);
        }
        CompiledScript script = compiled.computeIfAbsent(action, k -> {
            try {
                return ((Compilable)engine).compile(scriptPrefix + source);
            } catch( ScriptException e ) {
                throw new IllegalStateException("Error compiling action " + name + "." + action, e);
            }
        });
        try {
            return script.eval(new SimpleBindings(new HashMap<>(bindings)));
        } catch( ScriptException e ) {
            throw new RuntimeException("Error running action " + name + "." + action + ":" + e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("vars", vars.keySet())
                .add("actions", actions.keySet())
                .toString();
    }
}
