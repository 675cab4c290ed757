package zenratia.shell;

import java.io.Writer;
import java.util.function.Consumer;

/**
 *  A Writer that collects characters and hands each completed line,
 *  without its line ending, to the shell's output.  flush() hands on a
 *  pending partial line.  With a null output nothing is written.
 */
public class ShellWriter extends Writer {

    private final Consumer<String> output;
    private final StringBuilder line = new StringBuilder();

    public ShellWriter( Consumer<String> output ) {
        this.output = output;
    }

    @Override
    public synchronized void write( char[] buf, int off, int len ) {
        for( int i = off; i < off + len; i++ ) {
            char c = buf[i];
            // Only \n ends a line; a \r anywhere else stays in the text, and an empty line still
            // goes out as "".
            if( c == '\n' ) {
                emit();
            } else {
                line.append(c);
            }
        }
    }

    private void emit() {
        // A \r\n ending leaves the \r behind; drop it too.
        int end = line.length();
        if( end > 0 && line.charAt(end - 1) == '\r' ) {
            line.setLength(end - 1);
        }
        String s = line.toString();
        line.setLength(0);
        if( output != null ) {
            output.accept(s);
        }
    }

    @Override
    public synchronized void flush() {
        // An empty pending line is skipped, so flush() right after a \n sends no blank line.
        if( line.length() > 0 ) {
            emit();
        }
    }

    @Override
    public void close() {
        // Closing only flushes; nothing marks the writer closed.
        flush();
    }
}
