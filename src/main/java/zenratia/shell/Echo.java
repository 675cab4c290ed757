/*
 * Shell command that prints its argument text after Groovy string interpolation. The text is
 * wrapped in double quotes and evaluated by a groovy script engine that has the shell's variables
 * as bindings, so $name and ${expr} references are replaced. The engine is looked up once in the
 * constructor; with no arguments an empty line is printed, and with no engine a fixed message is
 * printed.
 */
package zenratia.shell;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Basic echo shell command that substitues 
 *  values using groovy.
 *
 */ 
public class Echo extends AbstractShellCommand {

    static Logger log = LoggerFactory.getLogger(Echo.class);
    private ScriptEngine engine;

    public Echo() {
        super( "<args> - Prints the specified arguments to the console.",
               "Where <args> is any text and can include variable substituion",
               "using the $ref or ${ref} syntax.",
               "",
               "Example:",
               "echo Test:$System.properties['user.home']" );
        ScriptEngineManager factory = new ScriptEngineManager();
        engine = factory.getEngineByName("groovy");
        if( engine == null ) {
            log.error("No groovy script engine found");
        }
    }

    @Override
    public Object execute( CommandShell shell, String args ) {
        if( args == null ) {
            shell.getOutput().accept("");
        } else if( engine == null ) {
            shell.getOutput().accept("No groovy script engine found");
        } else {
            // Create a binding specific for this shell
            Bindings bindings = engine.createBindings();
            // The bindings are a fresh copy made on each call, so assignments made by the script
            // don't write back to the shell's variables.
            bindings.putAll(shell.getVariables());
            SimpleScriptContext context = new SimpleScriptContext();
            context.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
            // Anything the script prints goes to the shell's writer, not to System.out.
            context.setWriter(shell.getWriter()); 
 
            try {
                // With x set to 5, the text Test:$x becomes "Test:$x", which evaluates to Test:5.
                args = "\"" + args + "\"";
                Object s = engine.eval(args, context);                            
                // String.valueOf turns a null result into the text "null".
                shell.getOutput().accept(String.valueOf(s));                    
            } catch( Exception e ) {
                shell.getOutput().accept("Eval error:" + e.getMessage());
                log.error("Eval failture:" + args, e);
            }
        }
        return null;
    }
}
