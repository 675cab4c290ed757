package zenratia;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 *  Polling with a deadline for the tests that wait on the server or a client.
 */
public class Waits {

    /**
     *  Returns the first non-null value, failing with 'what' once the deadline passes.
     */
    public static <T> T value( Supplier<T> value, long millis, Supplier<String> what ) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        T result;
        while( (result = value.get()) == null ) {
            // The value is tried before the deadline check, so one already present returns even
            // with 0 millis. The wait can overrun by one 20 ms sleep.
            assertTrue(System.currentTimeMillis() < end, what);
            Thread.sleep(20);
        }
        return result;
    }

    public static void until( BooleanSupplier done, long millis, Supplier<String> what ) throws InterruptedException {
        // false maps to null so value() keeps polling.
        value(() -> done.getAsBoolean() ? Boolean.TRUE : null, millis, what);
    }
}
