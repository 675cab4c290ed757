package zenratia.world;

/**
 * Samples the world's terrain and climate at world coordinates.
 */
public interface WorldFractal {
    
    /**
     *  Returns a hash value for the fractal world.
     */
    public long getFractalHash();


    /**
     * A cheaper, smoother elevation than getElevation; the factories build it without the
     * high-frequency detail.
     */
    public double getEstimatedElevation( double x, double z );    

    public double getElevation( double x, double z );    
    
    /**
     * Height of the water surface at a point.
     */
    public double getWaterLevel( double x, double y, double z );

    public double getTemperature( double x, double y, double z );

    public double getWeather( double x, double y, double z );

    /**
     *  A mushed together "density" for trees and plants.
     *  Generally, vegetation likes an ecology level of 0.82 so you can
     *  normalize this value by doing ecology / 0.82.
     */
    public double getEcology( double x, double y, double z );
}
