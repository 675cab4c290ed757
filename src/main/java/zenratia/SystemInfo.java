/*
 * Gathers diagnostic facts about the running game and prints them as plain "key:value" text: a
 * build date read from a classpath resource, CPU count, max heap, an allow-list of system
 * properties, OpenGL strings and renderer capabilities. initialize creates one shared instance.
 * Its constructor reads the build date and, when a JME context is given, pulls the GL strings
 * through reflection into an ordered map. Either write method can then be called any number of
 * times; the file form renders into memory through the writer form and saves the result as UTF-8.
 */
package zenratia;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.jme3.renderer.Caps;
import com.jme3.renderer.Renderer;
import com.jme3.renderer.opengl.GL;
import com.jme3.system.JmeContext;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Provides information about the system and build 
 *  that is helpful for debugging.
 *
 */
public class SystemInfo {

    static Logger log = LoggerFactory.getLogger(SystemInfo.class);

    /**
     * Set by the first initialize call and never reset; getInstance returns null until then.
     */
    private static SystemInfo instance;

    // These are the only system properties that we think are 
    // actually interesting, diagnostically speaking.
    private static final Set<String> sysProps = new HashSet<>(Arrays.asList("java.runtime.name", "java.vm.version", "java.vm.vendor", "java.vendor.url", "java.vm.name", "sun.java.launcher", "sun.os.patch.level", "java.vm.specification.name", "java.runtime.version", "java.awt.graphicsenv", "os.arch", "java.vm.specification.vendor", "user.variant", "os.name", "org.lwjgl.librarypath", "sun.jnu.encoding", "sun.awt.enableExtraMouseButtons", "java.specification.name", "java.class.version", "sun.management.compiler", "os.version", "java.specification.version", "java.vm.specification.version", "java.home", "sun.arch.data.model", "user.language", "java.specification.vendor", "net.java.games.input.librarypath", "awt.toolkit", "java.vm.info", "java.version", "java.ext.dirs", "java.vendor", "java.vendor.url.bug", "sun.cpu.endian", "sun.desktop")
    );

    private String buildDate;
    private JmeContext jmeContext;
    private GL gl;

    /**
     * Insertion-ordered, so the report lists Vendor, Renderer, OpenGL Version, GLSL Version and
     * Profile in the order loadGlInfo adds them; stays empty when there is no context or the
     * lookup fails early.
     */
    private Map<String, String> glInfo = new LinkedHashMap<>();


    private SystemInfo( JmeContext jmeContext ) {
        this.jmeContext = jmeContext;

        // A missing or unreadable resource is only logged and buildDate stays null, so the report
        // then prints "Zenratia Build Date:null".
        try {
            URL u = Resources.getResource("zenratia.build.date");
            this.buildDate = Resources.toString(u, Charsets.UTF_8).trim();
            log.info("Zenratia build date:" + buildDate);
        } catch( Exception e ) {
            log.error("Error reading zenratia.build.date", e);
        }

        if( jmeContext != null ) {
            loadGlInfo();
        }
   }

    /**
     * Later calls return the existing instance and ignore their argument, so a context passed
     * after the first call is never used; there is no synchronization around the check.
     */
    public static SystemInfo initialize( JmeContext jmeContext ) {
        if( instance != null ) {
            return instance;
        }
        instance = new SystemInfo(jmeContext);
        return instance;
    }

    public static SystemInfo getInstance() {
        return instance;
    }

    public String getBuildDate() {
        return buildDate;
    }

    /**
     *  Writes the system info to the specified file.
     */
    public void write( File f ) {
        log.info("Writing system info to:" + f);
        try {
            // Effectively java 11's Files.writeString()
            StringWriter sOut = new StringWriter();
            PrintWriter out = new PrintWriter(sOut);
            // The finally closes the writer even if write(out) throws, but nothing is saved in
            // that case; an IOException from saving is logged, not rethrown.
            try {
                write(out);
            } finally {
                out.close();
            }
            Files.write(sOut.toString(), f, Charsets.UTF_8);
        } catch( IOException e ) {
            log.error("Error writing system info:" + f, e);
        }
    }

    /**
     *  Writes the system info to the specified writer.
     */
    public void write( PrintWriter out ) {
        out.println("Zenratia Build Date:" + buildDate);

        Runtime runtime = Runtime.getRuntime();
        out.println( "CPUs:" + runtime.availableProcessors() );
        out.println( "Max heap:" + runtime.maxMemory() );  

        out.println("System properties:");  
        // Every property is visited; names outside sysProps go only to the info log, so the report
        // holds at most the allow-listed ones.
        for( Object s : System.getProperties().keySet() ) {
            if( sysProps.contains(s) ) {
                out.println("    " + s + ":" + System.getProperty((String)s));
            } else {
                log.info("skipping:" + s + ":" + System.getProperty((String)s));
            }
        }
        out.println("Open GL Info:");
        for( Map.Entry<String,String> e : glInfo.entrySet() ) {
            out.println("    " + e.getKey() + ":" + e.getValue());
        }
        // Caps are read from the renderer on each call, unlike the GL strings, which were captured
        // once in the constructor.
        if( jmeContext != null ) {
            out.println("Open GL Caps:");
            for( Caps caps : jmeContext.getRenderer().getCaps() ) {
                out.println("    " + caps);
            }
        }

    }

    @SuppressWarnings("unchecked")
    protected void loadGlInfo() {
        try {
            Renderer renderer = jmeContext.getRenderer();
            Class rendererClass = renderer.getClass();

            // getDeclaredField searches only the renderer's own concrete class, not its
            // superclasses; if no field named "gl" is found there, the exception is logged and
            // glInfo stays empty.
            Field field = rendererClass.getDeclaredField("gl");
            log.info("field:" + field);
            field.setAccessible(true);
            this.gl = (GL)field.get(renderer);

            log.info("gl:" + gl);

            EnumSet<Caps> caps = renderer.getCaps();

            // A failure partway through leaves the entries already added, so the report can show a
            // partial list.
            glInfo.put("Vendor", gl.glGetString(GL.GL_VENDOR));
            glInfo.put("Renderer", gl.glGetString(GL.GL_RENDERER));
            glInfo.put("OpenGL Version", gl.glGetString(GL.GL_VERSION));
            glInfo.put("GLSL Version", gl.glGetString(GL.GL_SHADING_LANGUAGE_VERSION));
            // The profile is inferred from the CoreProfile capability rather than queried from GL.
            glInfo.put("Profile", caps.contains(Caps.CoreProfile) ? "Core" : "Compatibility");

        } catch( Exception e ) {        
            log.error("Error retrieving GL info", e);
        }
    }


}
