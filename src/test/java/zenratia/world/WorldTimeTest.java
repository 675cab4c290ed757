/*
 * Checks the calendar that WorldTime derives from nanoseconds, with fields counted from zero and
 * shown from one in the full string, and the bit fields of TerrainTypes. Months carry into years
 * and real seconds into game minutes on top of a base offset. For terrain types the checks cover
 * reading and writing the foliage and wetness levels and that an out-of-range level stays in its
 * own field.
 */
package zenratia.world;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static zenratia.world.TerrainTypes.*;

public class WorldTimeTest {

    private static String ymd( WorldTime t ) {
        return t.getYear() + "/" + t.getMonth() + "/" + t.getDay();
    }

    @Test
    public void calendarAndFullString() {
        // Zero-based fields, one-based in the full string; 28-day months, 4-month years
        WorldTime day1 = new WorldTime(0, 0, 1);
        // 1,440,000,000,000 ns is 1440 real seconds, which is 1440 game minutes, or exactly one
        // day.
        assertEquals(1_440_000_000_000L, day1.getRealTimeNanos());
        assertEquals("0/0/1", ymd(day1));
        assertEquals("000/01/02 00:00", day1.asFullString());
        assertEquals("450/3/27", ymd(new WorldTime(450, 3, 27)));
        assertEquals("450/04/28 00:00", new WorldTime(450, 3, 27).asFullString());
        // Month 4 carries into year 1, month 0; in the same way, month 5 of year 1 becomes year 2,
        // month 1.
        assertEquals("001/01/01 00:00", new WorldTime(0, 4, 0).asFullString());
        assertEquals("2/1/0", ymd(new WorldTime(1, 5, 0)));

        // One real second is a game minute, added to the base offset
        WorldTime t = new WorldTime();
        t.setRealTimeNanos(1_000_000_000L);
        assertEquals("000/01/01 00:01", t.asFullString());
        // The clone is changed below while t must still give 60 seconds of game time, so the two
        // have to keep separate state.
        WorldTime later = t.clone();
        later.setBaseOffset(new WorldTime(1, 2, 3).getRealTimeNanos());
        later.setRealTimeNanos(90 * 1_000_000_000L);
        // Base offset year 1, month 2, day 3 plus 90 real seconds gives 01:30, shown one-based as
        // 001/03/04.
        assertEquals("001/03/04 01:30", later.asFullString());
        assertEquals(60.0, t.getGameTime(), 1e-9);
    }

    @Test
    public void terrainTypeBitFields() {
        // The byte pattern of the tile generator's peak type: its base type is TYPE_STONE5 and it
        // counts as frozen.
        byte peak = (byte)-122;
        assertEquals(TYPE_STONE5, getBaseType(peak));
        assertTrue(isFrozen(peak));
        assertFalse(isFrozen(TYPE_ICE | FOLIAGE3 | WET3));

        byte type = (byte)(TYPE_DIRT | FOLIAGE2 | WET2);
        assertEquals(2, getFoliageLevel(type));
        assertEquals(2, getWetnessLevel(type));
        assertEquals(TYPE_DIRT | FOLIAGE3 | WET2, setFoliageLevel(type, 3));
        assertEquals(TYPE_DIRT | WET2, setFoliageLevel(type, 0));
        assertEquals(TYPE_DIRT | FOLIAGE2 | WET1, setWetnessLevel(type, 1));
        // A level out of range stays inside its own field
        assertEquals(2, getWetnessLevel(setFoliageLevel(type, 4)));
        assertFalse(isFrozen(setWetnessLevel(type, 4)));
    }
}
