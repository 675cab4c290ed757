/*
 * Supplies the current simulation time as a long and game time as a double.
 */
package zenratia.world;

public interface WorldTimeSource {
    public long getSimTime();
    public double getGameTime();
}
