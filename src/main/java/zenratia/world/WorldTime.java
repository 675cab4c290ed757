/*
 * Tracks game time as a nanosecond count plus a base offset, and converts it to game seconds
 * running 60 times faster than real time and to a calendar of 4 months of 28 days each.
 * realTimeNanos comes from the constructor or setter, and baseOffset is added on top of it. Every
 * getter recomputes from their sum, so the two fields can be set in any order. Calendar values are
 * zero-based, but asFullString shows month and day counted from one.
 */
package zenratia.world;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldTime implements Cloneable {

    static Logger log = LoggerFactory.getLogger(WorldTime.class);

    // Constants to convert from real sim-time to game-time.
    public static final double NANOS_PER_SECOND = 1000000000.0;

    public static final double REAL_SECS_PER_GAME_SECOND = 1/60.0;
    
    /**
     * Equals 60 / 1e9 game seconds per nanosecond, so one real second is 60 game seconds.
     */
    private final static double TO_GAME_SECONDS = 1 / NANOS_PER_SECOND / REAL_SECS_PER_GAME_SECOND;
    private final static double TO_MINUTES = 1 / 60.0;
    private final static double TO_HOURS = TO_MINUTES / 60;    
    private final static double TO_DAYS = TO_HOURS / 24;
    
    public final static int MONTHS_IN_A_YEAR = 4;
    public final static int DAYS_IN_A_WEEK = 7;
    public final static int DAYS_IN_A_MONTH = 4 * DAYS_IN_A_WEEK;
    public final static int DAYS_IN_A_YEAR = MONTHS_IN_A_YEAR * DAYS_IN_A_MONTH;
    
    // Pre-set amount of elapsed time added to the real time
    private long baseOffset;
    private long realTimeNanos;

    public WorldTime() {
    }

    /**
     * Arguments are zero-based and added as raw days, so month 1 day 3 is day 31. Each day is
     * 86400 game seconds, or 1.44e12 nanoseconds. The total goes into realTimeNanos and baseOffset
     * stays zero.
     */
    public WorldTime( int year, int month, int day ) {
        long days = year * DAYS_IN_A_YEAR;
        days += month * DAYS_IN_A_MONTH;
        days += day;
        
        double gameSeconds = days / TO_DAYS;
        double nanos = gameSeconds / TO_GAME_SECONDS;
        
        this.realTimeNanos = Math.round(nanos);  
    }

    /**
     * Both fields are primitives, so the field copy made by Object.clone gives an independent
     * instance.
     */
    public WorldTime clone() {
        try {
            return (WorldTime)super.clone();
        } catch( CloneNotSupportedException e ) {
            throw new RuntimeException("What are you going to do about it?", e);
        }
    }

    public void setRealTimeNanos( long nanos ) {
        this.realTimeNanos = nanos;
    }

    public long getRealTimeNanos() {
        return realTimeNanos;
    }
    
    public void setBaseOffset( long offset ) {
        this.baseOffset = offset;
    }

    public long getBaseOffset() {
        return baseOffset;
    }
    
    public int getYear() { 
        double seconds = getGameTime();
        int days = (int)(seconds * TO_DAYS);
        
        return days / DAYS_IN_A_YEAR;
    }

    public int getMonth() {
        double seconds = getGameTime();
        int days = (int)(seconds * TO_DAYS);
                
        return (days % DAYS_IN_A_YEAR) / DAYS_IN_A_MONTH;
    }

    public int getDay() {
        double seconds = getGameTime();
        int days = (int)(seconds * TO_DAYS);
        
        return days % DAYS_IN_A_MONTH;
    }

    public double getGameTime() {
        return (baseOffset + realTimeNanos) * TO_GAME_SECONDS;
    }
    
    public String asFullString() {
        double seconds = getGameTime();
        int minute = (int)(seconds * TO_MINUTES) % 60;
        int hour = (int)(seconds * TO_HOURS) % 24;
        int days = (int)(seconds * TO_DAYS);
        int day = 1 + days % DAYS_IN_A_MONTH;
        int month = 1 + (days % DAYS_IN_A_YEAR) / DAYS_IN_A_MONTH;
        int year = days / DAYS_IN_A_YEAR;
                
        // Example: 1.44e12 nanoseconds gives 86400 game seconds and day index 1, which prints as
        // "000/01/02 00:00".
        return String.format("%03d/%02d/%02d %02d:%02d", year, month, day, hour, minute);
    }

}
