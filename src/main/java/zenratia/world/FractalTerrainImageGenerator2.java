/*
 * Builds a tile's terrain and fluid images from the world fractal. accept generates terrain first,
 * because the fluid pass reads its elevations and strips foliage from flooded cells.
 * generateTerrain samples elevation, temperature, weather and ecology per cell. It cools cells by
 * height, dries them by temperature, and packs base type, foliage, wetness and a frozen flag into
 * one byte. Each tile's value ranges are merged into instance-wide ranges that only feed trace
 * logging.
 */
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
 *  A tile generation function that has more biomes and
 *  a bit more foliage.
 *
 */
public class FractalTerrainImageGenerator2 implements TileFunction {

    static Logger log = LoggerFactory.getLogger(FractalTerrainImageGenerator.class);

    /**
     * seaLevel is the flood height written to every fluid cell and the reference for the height
     * rules; treeLine scales the temperature adjustment and gates bare rock.
     */
    private int seaLevel = 128;
    private int treeLine = 500;

    private WorldFractal fractal;

    /**
     * Running extremes across every tile this instance has generated. They start at opposite
     * infinities so the first update replaces them, and they are written only in updateRanges.
     */
    double overallMinTemperature = Double.POSITIVE_INFINITY;
    double overallMinWeather = Double.POSITIVE_INFINITY;
    double overallMinEcology = Double.POSITIVE_INFINITY;
    double overallMaxTemperature = Double.NEGATIVE_INFINITY;
    double overallMaxWeather = Double.NEGATIVE_INFINITY;
    double overallMaxEcology = Double.NEGATIVE_INFINITY;


    public FractalTerrainImageGenerator2( WorldFractal fractal ) {
        this.fractal = fractal;
    }

    public void accept( Tile tile ) {
        TerrainImage terrain = tile.get( TerrainImageType.Terrain, TerrainImage.class );
        TerrainImage fluid = tile.get( TerrainImageType.Fluid, TerrainImage.class );

        // Each image is generated only when its load version is negative. A terrain image with a
        // non-negative load version is used as it is by the fluid pass.
        if( terrain.getVersion().getLoadVersion() < 0 ) {
            generateTerrain( terrain );
        }
        if( fluid.getVersion().getLoadVersion() < 0 ) {
            // The fluid just tracks the sea level right now.
            int size = fluid.getSize();
            // Every fluid cell gets sea level as its height. Only terrain strictly below sea level
            // gets water, so a cell at exactly 128 stays dry.
            for( int x = 0; x < size; x++ ) {
                for( int z = 0; z < size; z++ ) {
                    int elev = terrain.getElevation(x, z);
                    if( elev < seaLevel ) {
                        // So we can fix it if the sea level changes
                        fluid.setElevation(x,z,(short)seaLevel);

                        // Type of fluid
                        fluid.setType(x,z,FluidTypes.TYPE_WATER );

                        // This is a nice opportunity to remove any
                        // existing vegetation as we've just flooded!
                        byte type = terrain.getType(x,z);
                        // Flooded ground loses whatever foliage level generateTerrain picked from
                        // ecology.
                        terrain.setType(x, z,
                                            TerrainTypes.setFoliageLevel( type, 0 ) );
                    } else {
                        fluid.setElevation(x,z,(short)seaLevel);
                        fluid.setType(x,z,FluidTypes.TYPE_NONE );
                    }
                }
            }
            fluid.getVersion().markChanged();
        }
    }

    /**
     * Synchronized so concurrent calls on one instance don't lose updates. Each call widens both
     * ends with the same values, so passing the tile minimums and then the tile maximums covers
     * both directions.
     */
    protected synchronized void updateRanges( double temperature, double weather, double ecology ) {
        this.overallMinTemperature = Math.min( overallMinTemperature, temperature );
        this.overallMaxTemperature = Math.max( overallMaxTemperature, temperature );

        this.overallMinWeather = Math.min( overallMinWeather, weather );
        this.overallMaxWeather = Math.max( overallMaxWeather, weather );

        this.overallMinEcology = Math.min( overallMinEcology, ecology );
        this.overallMaxEcology = Math.max( overallMaxEcology, ecology );
    }

    /**
     * Values at or past either bound snap to it; a NaN fails both tests and comes back unchanged.
     */
    private double clamp( double val, double min, double max ) {
        if( val <= min )
            return min;
        if( val >= max )
            return max;
        return val;
    }

    /**
     * Doubles values up to 0.5 and caps anything above at 1.0, so 0.3 becomes 0.6; negative values
     * are only doubled.
     */
    protected double remapEcology( double ecology ) {
        if( ecology > 0.5 )
            return 1.0;
        return ecology * 2.0;
    }

    /**
     * Linear ramp mapping 0.3 to 0.7 onto 0 to 1, flat outside it; 0.5 gives 0.5 and 0.4 gives
     * 0.25.
     */
    protected double remapTemperature( double value ) {
        if( value < 0.3 )
            return 0.0;
        if( value > 0.7 )
            return 1.0;
        return (value - 0.3) / 0.4;
    }

    protected double remapWeather( double value ) {
        if( value < 0.25 )
            return 0.0;
        if( value > 0.7 )
            return 1.0;
        return (value - 0.25) / (0.7 - 0.25);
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

        // Cell (x, z) samples the world at corner plus index times scale, where scale is 1024 /
        // samples; 256 samples step 4 world units per cell.
        int size = target.getSize();
        int pos = 0;

        double minTemperature = Double.POSITIVE_INFINITY;
        double minWeather = Double.POSITIVE_INFINITY;
        double minEcology = Double.POSITIVE_INFINITY;
        double maxTemperature = Double.NEGATIVE_INFINITY;
        double maxWeather = Double.NEGATIVE_INFINITY;
        double maxEcology = Double.NEGATIVE_INFINITY;

        for( int z = 0; z < size; z++ ) {
            for( int x = 0; x < size; x++ ) {

                double xp = xCorner + x * scale;
                double zp = zCorner + z * scale;

                double yp = fractal.getElevation(xp, zp);
                int elevation = (int)yp;
                target.setElevation(x,z,(short)elevation);
                int baseType = 0;
                int foliage = 0;
                int wetness = 0;
                int frozen = 0;

                double temperature = fractal.getTemperature(xp, yp, zp);

                // From here on elevation is rescaled around sea level for classification only. The
                // image keeps the value stored above, and both match while rescale is 1.0.
                elevation = (int)(seaLevel + (elevation - seaLevel) * DefaultWorldFractal.rescale);
                // Elevation 378 gives height 0.5, heightEffect 0.375 and a 0.15 temperature drop;
                // 228 gives no change. At sea level heightEffect is -0.25, so temperature rises by
                // 0.1. The absolute value makes depth below sea level cool like altitude above it.
                double height = (double) Math.abs(elevation - seaLevel) / treeLine;
                double baselineHeight = 0.2;
                double heightEffect = (height - baselineHeight) / (1 - baselineHeight);
                double temperatureAdjust = heightEffect * 0.4;
                temperature -= temperatureAdjust;

                double weather = fractal.getWeather(xp, yp, zp);

                // Somewhere in here we need to account for the elevation
                // to further reduce the moisture nearer to the tree line.
                double climateAdjust = clamp(temperature, 0, 1) - 0.5;
                // Warm cells get drier. Temperature clamped to 0..1, minus 0.5, is subtracted, so
                // 0.8 removes 0.3 and 0.2 adds 0.3. This adjusted weather drives every later test.
                weather = weather - climateAdjust;

                // Now we compute the proper range of moisture given
                // the added effect of elevation.
                double unnormalizedWetness = clamp(weather * 2 - 1, -1, 1);

                // Ecology is divided by 0.82, averaged with wetness (weather mapped onto -1..1),
                // then shifted by 0.5 and divided by 1.5. Raw 0.41 with weather 0.75 gives 0.5 and
                // 0.5, average 0.5, result about 0.667, which is foliage 3.
                double ecology = fractal.getEcology(xp, yp, zp);
                ecology = ecology / 0.82;
                ecology = ecology * 0.5 + unnormalizedWetness * 0.5;
                ecology = (ecology + 0.5) / 1.5;

                minTemperature = Math.min( minTemperature, temperature );
                maxTemperature = Math.max( maxTemperature, temperature );
                minWeather = Math.min( minWeather, weather );
                maxWeather = Math.max( maxWeather, weather );
                minEcology = Math.min( minEcology, ecology );
                maxEcology = Math.max( maxEcology, ecology );

                // foliage:
                //  0-3: no vegetation, sparse vegetation, vegetation, dense vegetation


                if( weather < 0.25 ) {
                    // It doesn't matter much if it is frozen then..
                    // it's too dry to support much more than dead stuff.
                    if( elevation < (seaLevel + 100) ) {
                        // Dry cells: sand below 100 above sea level, dirt below 200, stone higher,
                        // whatever the temperature.
                        baseType = TerrainTypes.TYPE_SAND;
                    } else if( elevation < (seaLevel + 200) ) {
                        baseType = TerrainTypes.TYPE_DIRT;
                    } else {
                        baseType = TerrainTypes.TYPE_STONE4;
                    }
                } else if( temperature < 0.2 ) {
                    // Doesn't matter so much if it is extremely dry... it's
                    // still freezing.
                    if( weather > 0.8 ) {
                        // Cold and very wet cells are dirt only with ecology above 0.8 below the
                        // tree line, and ice otherwise.
                        if( ecology > 0.8 && elevation < treeLine ) {
                            baseType = TerrainTypes.TYPE_DIRT;
                        } else {
                            baseType = TerrainTypes.TYPE_ICE;
                        }
                    } else {
                        // Not very wet so bare rock higher up
                        if( elevation < (seaLevel + 100) ) {
                            baseType = TerrainTypes.TYPE_DIRT;
                        } else {
                            baseType = TerrainTypes.TYPE_STONE4;
                        }
                    }
                    if( weather > 0.2 ) {
                        // Lower a possibility of snow
                        frozen = 1;
                    }
                } else {

                    // Very wet areas are dirt, otherwise it
                    // depends on the tree line.
                    if( weather > 0.75 ) {
                        // Warm, very wet cells are dirt at any height. Drier warm cells become
                        // stone only strictly above the tree line, so elevation 500 is still dirt.
                        baseType = TerrainTypes.TYPE_DIRT;
                    } else {
                        // Bare rock above the tree line
                        if( elevation > treeLine ) {
                            baseType = TerrainTypes.TYPE_STONE4;
                        } else {
                            baseType = TerrainTypes.TYPE_DIRT;
                        }
                    }
                }

                // Wetness from 0 to 3
                wetness = (int)Math.round(clamp(weather, 0, 1) * 3);

                // Ecology steps at 0.25, 0.4 and 0.6 give foliage 0 to 3, which fits the two bits
                // it gets below.
                if( ecology < 0.25 ) {
                    foliage = 0;
                } else if( ecology < 0.4 ) {
                    foliage = 1;
                } else if( ecology < 0.6 ) {
                    foliage = 2;
                } else {
                    foliage = 3;
                }

                // The base type goes in unshifted, foliage at bits 3-4, wetness at bits 5-6 and
                // frozen at bit 7. Wetness is clamped weather times 3, rounded, so 0.5 gives 2.
                // Foliage 3, wetness 2 and frozen 1 add 24 + 64 + 128 = 216, and with bit 7 set
                // the byte cast is negative.
                int type = baseType
                         | (foliage << 3)
                         | (wetness << 5)
                         | (frozen << 7);
                target.setType(x, z, (byte)type );
            }
        }

        updateRanges(minTemperature, minWeather, minEcology);
        updateRanges(maxTemperature, maxWeather, maxEcology);

        if( log.isTraceEnabled() ) {
            log.trace("Temperature range:" + minTemperature + " -> " + maxTemperature);
            log.trace("Weather range:" + minWeather + " -> " + maxWeather);
            log.trace("Ecolohy range:" + minEcology + " -> " + maxEcology);

            log.trace("Overall Temperature range:" + overallMinTemperature + " -> " + overallMaxTemperature);
            log.trace("Overall Weather range:" + overallMinWeather + " -> " + overallMaxWeather);
            log.trace("Overall Ecolohy range:" + overallMinEcology + " -> " + overallMaxEcology);
        }

        target.getVersion().markChanged();
    }
}
