// Stand-in for com.simsilica.action.ObjectTypeRegistry: the object types a ModManager loaded
// ("objectTypes" sections), looked up by name or by target (through typeNameOf); makes the
// per-player ActionEnvironments that run the types' actions.
package com.simsilica.action;

import com.simsilica.mod.ModManager;

import java.util.*;
import java.util.function.Function;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectTypeRegistry<A, T> implements Iterable<ObjectType<A, T>> {

    static Logger log = LoggerFactory.getLogger(ObjectTypeRegistry.class);

    private final ModManager mods;
    private final Function<T, String> typeNameOf;
    private final Map<String, ObjectType<A, T>> types = new LinkedHashMap<>();
    private ObjectType<A, T> defaultType;

    @SuppressWarnings("unchecked")
    public ObjectTypeRegistry( ModManager mods, Function<T, String> typeNameOf ) {
        this.mods = mods;
        this.typeNameOf = typeNameOf;
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("groovy");
        if( engine == null ) {
            throw new IllegalStateException("No groovy script engine found");
        }
        // Every action script starts with the mods' imports and API helpers
        StringBuilder prefix = new StringBuilder();
        for( String s : mods.getImports() ) {
            prefix.append("import ").append(s).append(";\n");
        }
        for( String s : mods.getApis().values() ) {
            prefix.append(s).append("\n");
        }
        for( Map.Entry<String, Map<String, Object>> e : mods.getObjectTypes().entrySet() ) {
            Map<String, Object> def = e.getValue();
            Map<String, String> actions = new LinkedHashMap<>();
            Map<String, Object> defActions = (Map<String, Object>)def.get("actions");
            if( defActions != null ) {
                defActions.forEach((k, v) -> actions.put(k, ModManager.toSource(v)));
            }
            ObjectType<A, T> type = new ObjectType<>(e.getKey(), (Map<String, Object>)def.get("vars"),
                                                     actions, prefix.toString(), engine);
            types.put(type.getName(), type);
            if( Boolean.TRUE.equals(def.get("default")) ) {
                defaultType = type;
            }
        }
        log.info("Object types:" + types.keySet() + " default:" + (defaultType == null ? null : defaultType.getName()));
    }

    public ModManager getModManager() {
        return mods;
    }

    public ObjectType<A, T> getType( String typeName ) {
        return typeName == null ? null : types.get(typeName);
    }

    /**
     *  Returns the type of the target or null if it has none.
     */
    public ObjectType<A, T> getType( T target ) {
        return target == null ? null : getType(typeNameOf.apply(target));
    }

    public ObjectType<A, T> getDefaultType() {
        return defaultType;
    }

    public ActionContext<A, T> getContext( T target ) {
        return new ActionContext<>(this, target);
    }

    public ActionEnvironment<A, T> createEnvironment( A activator ) {
        return new ActionEnvironment<>(this, activator);
    }

    @Override
    public Iterator<ObjectType<A, T>> iterator() {
        return Collections.unmodifiableCollection(types.values()).iterator();
    }
}
