package zenratia.world;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageId;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A tile generation function that uses the world fractals
 *  to generate elevation and terrain type images.
 *
 */
public class FractalTerrainImageGenerator implements TileFunction {

    static Logger log = LoggerFactory.getLogger(FractalTerrainImageGenerator.class);

    private int seaLevel = 128;
    private int treeLine = 500;

    private WorldFractal fractal;

    public FractalTerrainImageGenerator( WorldFractal fractal ) {
        this.fractal = fractal;
    }

    /**
     * Only images whose load version is negative are generated. Terrain comes first because the
     * fluid pass reads its elevations.
     */
    public void accept( Tile tile ) {
        TerrainImage terrain = tile.get( TerrainImageType.Terrain, TerrainImage.class );
        TerrainImage fluid = tile.get( TerrainImageType.Fluid, TerrainImage.class );

        if( terrain.getVersion().getLoadVersion() < 0 ) {
            generateTerrain( terrain );
        }
        if( fluid.getVersion().getLoadVersion() < 0 ) {
            // The fluid just tracks the sea level right now.
            int size = fluid.getSize();
            for( int x = 0; x < size; x++ ) {
                for( int z = 0; z < size; z++ ) {
                    int elev = terrain.getElevation(x, z);
                    // Every cell gets sea level as its fluid elevation, dry or not; only the type
                    // tells them apart. Terrain exactly at sea level stays dry.
                    if( elev < seaLevel ) {
                        fluid.setElevation(x,z,(short)seaLevel);
                        fluid.setType(x,z,FluidTypes.TYPE_WATER );
                    } else {
                        fluid.setElevation(x,z,(short)seaLevel);
                        fluid.setType(x,z,FluidTypes.TYPE_NONE );
                    }
                }
            }
            fluid.getVersion().markChanged();
        }
    }

    protected void generateTerrain( TerrainImage target ) {
        TerrainImageId id = target.getId();

        Vec3i world = id.getTileId().getWorld(null);

        // Find the corners
        // Tile world sizes are always the same... at least for now
        double xCorner = world.x;
        double zCorner = world.z;

        // Right now there is just one resolution for elevations
        // so we will use that as a reference point to generate
        // the noise function.
        int scale = 1024 / id.getResolution().getSamples();

        target.getElevations();
        target.getTypes();

        int size = target.getSize();
        int pos = 0;
        for( int z = 0; z < size; z++ ) {
            for( int x = 0; x < size; x++ ) {

                // With 256 samples the scale is 4, so x = 10 lands 40 units from the tile corner.
                double xp = xCorner + x * scale;
                double zp = zCorner + z * scale;

                double yp = fractal.getElevation(xp, zp);
                // The cast truncates toward zero, so 130.9 becomes 130.
                int elevation = (int)yp;
                target.setElevation(x,z,(short)elevation);
                byte type = 0;
                byte foliage = 0;
                byte wetness = 0;
                byte frozen = 0;

                // Cells at or below sea level get type 0 with no foliage or frost, before
                // temperature is even sampled.
                if( elevation <= seaLevel ) {
                    // Leave as sand
                    target.setType(x, z, type);
                    continue;
                }

                if( elevation >= treeLine ) {
                    // Above the tree line
                    target.setType(x, z, (byte)(TerrainTypes.FROZEN | TerrainTypes.TYPE_STONE5));
                    continue;
                }

                double temperature = fractal.getTemperature(xp, yp, zp);
                // Frozen is decided before the height adjustment below, so altitude never affects it.
                if( temperature < 0.2 ) {
                    // Just below half freezing
                    frozen = TerrainTypes.FROZEN;
                }

                double weather = fractal.getWeather(xp, yp, zp);
                double ecology = fractal.getEcology(xp, yp, zp);

                // Adjust the temperature for height
                double height = (double)(elevation - seaLevel) / treeLine;
                // Example: elevation 228 gives height 0.2 and no change. 428 gives height 0.6, an
                // effect of 0.5 and a drop of 0.2. Below the baseline the effect is negative and
                // warms the cell.
                double baselineHeight = 0.2;
                double heightEffect = (height - baselineHeight) / (1 - baselineHeight);
                double temperatureAdjust = heightEffect * 0.4;
                temperature -= temperatureAdjust;

                double climateAdjust = temperature - 0.5;
                // A temperature above 0.5 makes a cell drier, and one below makes it wetter:
                // weather 0.5 at temperature 0.8 gives 0.2.
                double moist = weather - climateAdjust;

                if( moist < 0.2 ) {
                    // sand
                } else if( moist < 0.4 ) {
                    // dirt
                    type = TerrainTypes.TYPE_DIRT;
                } else {
                    // dirt with foliage
                    type = TerrainTypes.TYPE_DIRT;
                    foliage = TerrainTypes.FOLIAGE1;
                }

                target.setType(x, z, (byte)(type | foliage | wetness | frozen) );
            }
        }
        target.getVersion().markChanged();
    }
}
