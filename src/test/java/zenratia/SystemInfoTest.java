/*
 * Checks that SystemInfo.initialize hands back one shared instance and that write produces a text
 * file in a fixed order: build date, CPU count, max heap, then a header of indented listed
 * properties, with the GL section last.
 */
package zenratia;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

public class SystemInfoTest {

    @Test
    public void writesBuildDateCpusHeapAndListedProperties( @TempDir File dir ) throws Exception {
        SystemInfo info = SystemInfo.initialize(null);
        // A second call, also with null, must return the very same object.
        assertSame(info, SystemInfo.initialize(null));
        File f = new File(dir, "system-info.txt");
        info.write(f);

        List<String> lines = Files.readAllLines(f.toPath());
        // The build date comes from the filtered zenratia.build.date resource
        assertTrue(lines.get(0).matches("Zenratia Build Date:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), lines.get(0));
        // CPU count and max heap are compared against the live Runtime values of this JVM.
        assertEquals("CPUs:" + Runtime.getRuntime().availableProcessors(), lines.get(1));
        assertEquals("Max heap:" + Runtime.getRuntime().maxMemory(), lines.get(2));
        assertEquals("System properties:", lines.get(3));
        assertTrue(lines.contains("    java.version:" + System.getProperty("java.version")));
        assertTrue(lines.contains("    os.name:" + System.getProperty("os.name")));
        // Only chosen properties are written, not the whole property set, so user.dir must be
        // absent.
        assertFalse(lines.stream().anyMatch(l -> l.startsWith("    user.dir:")));
        // Without a jME context there is no GL information
        assertEquals("Open GL Info:", lines.get(lines.size() - 1));
    }
}
