// Stand-in for com.simsilica.mod.ModManager: loads the game's JSON mod resources and keeps what
// they declare, plus the global bindings that action scripts see. A resource is a JSON object:
//   "includes":    other resources to load first (relative paths are beside this one)
//   "imports":     Groovy imports for every action script, e.g. "zenratia.es.*"
//   "apis":        { name: Groovy source } helpers compiled in front of every action script
//   "objectTypes": { TypeName: { "default": true?, "vars": {...}, "actions": { name: source } } }
//   any other key: a setting (getSetting(name)); objects under one key are merged.
// Groovy source is a string or an array of lines. Each resource loads once.
package com.simsilica.mod;

import com.google.gson.Gson;

import java.io.*;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModManager {

    static Logger log = LoggerFactory.getLogger(ModManager.class);

    private final Set<String> loaded = new LinkedHashSet<>();
    private final List<String> imports = new ArrayList<>();
    private final Map<String, String> apis = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> objectTypes = new LinkedHashMap<>();
    private final Map<String, Object> settings = new LinkedHashMap<>();
    private final Map<String, Object> globals = new LinkedHashMap<>();

    public ModManager() {
    }

    @SuppressWarnings("unchecked")
    public void loadFromResource( String resource ) {
        if( !loaded.add(resource) ) {
            return;
        }
        URL url = ModManager.class.getResource(resource);
        if( url == null ) {
            throw new IllegalArgumentException("Mod resource not found:" + resource);
        }
        log.info("Loading mod resource:" + resource);
        Map<String, Object> root;
        try( Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8) ) {
            root = new Gson().fromJson(in, Map.class);
        } catch( IOException | RuntimeException e ) {
            throw new RuntimeException("Error reading mod resource:" + resource, e);
        }
        if( root == null ) {
            return;
        }
        for( Map.Entry<String, Object> e : root.entrySet() ) {
            Object value = e.getValue();
            switch( e.getKey() ) {
                case "includes":
                    for( Object o : (List<Object>)value ) {
                        String s = String.valueOf(o);
                        loadFromResource(s.startsWith("/") ? s : resource.substring(0, resource.lastIndexOf('/') + 1) + s);
                    }
                    break;
                case "imports":
                    for( Object o : (List<Object>)value ) {
                        if( !imports.contains(String.valueOf(o)) ) {
                            imports.add(String.valueOf(o));
                        }
                    }
                    break;
                case "apis":
                    ((Map<String, Object>)value).forEach((k, v) -> apis.put(k, toSource(v)));
                    break;
                case "objectTypes":
                    objectTypes.putAll((Map<String, Map<String, Object>>)value);
                    break;
                default:
                    Object old = settings.get(e.getKey());
                    if( old instanceof Map && value instanceof Map ) {
                        Map<String, Object> merged = new LinkedHashMap<>((Map<String, Object>)old);
                        merged.putAll((Map<String, Object>)value);
                        value = merged;
                    }
                    settings.put(e.getKey(), value);
            }
        }
    }

    /**
     *  Joins a script given as an array of lines, or returns a string script as is.
     */
    public static String toSource( Object script ) {
        if( script instanceof List ) {
            StringBuilder sb = new StringBuilder();
            for( Object line : (List<?>)script ) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        }
        return script == null ? "" : String.valueOf(script);
    }

    public Set<String> getLoadedResources() {
        return Collections.unmodifiableSet(loaded);
    }

    public List<String> getImports() {
        return Collections.unmodifiableList(imports);
    }

    public Map<String, String> getApis() {
        return Collections.unmodifiableMap(apis);
    }

    /**
     *  Object type definitions by type name, as read from JSON (maps, lists, doubles, strings).
     */
    public Map<String, Map<String, Object>> getObjectTypes() {
        return Collections.unmodifiableMap(objectTypes);
    }

    public Object getSetting( String name ) {
        return settings.get(name);
    }

    public void setGlobalBinding( String name, Object value ) {
        globals.put(name, value);
    }

    public Map<String, Object> getGlobalBindings() {
        return Collections.unmodifiableMap(globals);
    }
}
