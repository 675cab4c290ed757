package zenratia.world;

import com.simsilica.fractal.Sampler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Generates fractal values for any world location.
 *  Contains a bunch of little styling hooks that can be
 *  fiddled with to change the world generation.
 *
 */
public class DefaultWorldFractal implements WorldFractal {

    static Logger log = LoggerFactory.getLogger(DefaultWorldFractal.class);

    private Sampler estimatedElevation;
    private Sampler elevation;
    private Sampler waterLevel;
    private Sampler temperature;
    private Sampler weather;
    private Sampler ecology;

    /**
     *  Simple place to rescale values that is easier
     *  than redoing all the fractals.  If this is
     *  less than 1.0 then the features get more spread
     *  out and the elevations more intense... if it is
     *  more than 1.0 then the features get more compact.
     */
    protected static double rescale = 1.0;

    /**
     * Horizontal rescaling pivots on this point, so it samples the same place at any rescale
     * value.
     */
    private double xCenter = 1050240.0;
    private double zCenter = 1020515;

    public DefaultWorldFractal( Sampler estimatedElevation, Sampler elevation, Sampler waterLevel, Sampler temperature,
                                Sampler weather, Sampler ecology ) {
        this.estimatedElevation = estimatedElevation;
        this.elevation = elevation;
        this.waterLevel = waterLevel;
        this.temperature = temperature;
        this.weather = weather;
        this.ecology = ecology;
    }

    /**
     * Built from the samplers' string forms, leaving out estimatedElevation. String.hashCode gives
     * only 32 bits, widened here to long.
     */
    public long getFractalHash() {
        String s = elevation + ", " + waterLevel + ", " + temperature + ", " + weather + ", " + ecology;
        log.info("Fractal hash basis:" + s);
        return s.hashCode();
    }

    /**
     * Example with rescale 0.5: x = xCenter + 1000 samples xCenter + 500, so features spread twice
     * as wide.
     */
    private double xRescale( double x ) {
        return xCenter + (x - xCenter) * rescale;
    }

    private double zRescale( double z ) {
        return zCenter + (z - zCenter) * rescale;
    }

    int seaLevel = 128;
    /**
     * Undoes the rescale on sampled heights about 128: with rescale 0.5, a sample of 178 becomes
     * 228. Only the elevation getters use this; the other getters pass the query height through
     * yRescale.
     */
    private double yUnscale( double y ) {
        return 128.0 + (y - 128.0) / rescale;
    }

    private double yRescale( double y ) {
        return 128.0 + (y - 128.0) * rescale;
    }

    public double getEstimatedElevation( double x, double z ) {
        return yUnscale(estimatedElevation.getSample(xRescale(x), 0, zRescale(z)));
    }

    public double getElevation( double x, double z ) {
        return yUnscale(elevation.getSample(xRescale(x), 0, zRescale(z)));
    }

    public double getWaterLevel( double x, double y, double z ) {
        return waterLevel.getSample(xRescale(x), yRescale(y), zRescale(z));
    }

    public double getTemperature( double x, double y, double z ) {
        return temperature.getSample(xRescale(x), yRescale(y), zRescale(z));
    }

    public double getWeather( double x, double y, double z ) {
        return weather.getSample(xRescale(x), yRescale(y), zRescale(z));
    }

    public double getEcology( double x, double y, double z ) {
        return ecology.getSample(xRescale(x), yRescale(y), zRescale(z));
    }
}
