package zenratia.world;

import com.simsilica.fractal.AbstractSampler;
import com.simsilica.fractal.FractalSum;
import com.simsilica.fractal.PerlinNoise;
import com.simsilica.fractal.Sampler;
import com.simsilica.fractal.Samplers;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldFractalFactory 
{
    static Logger log = LoggerFactory.getLogger(WorldFractalFactory.class);
    
    public static WorldFractal sineWaves( long seed ) {
        Sampler sinX = Samplers.sin(Samplers.dot(Vec3d.UNIT_X));
        Sampler sinZ = Samplers.sin(Samplers.dot(Vec3d.UNIT_Z));
        Sampler combined = Samplers.mult(sinX, sinZ);
        
        Sampler pow = Samplers.mult(combined, combined);
        pow = Samplers.mult(pow, combined);
        
        // One sine period spans 512 units on x and z; y is passed through unchanged.
        Sampler base = Samplers.resample(pow, Math.PI / 256, 1, Math.PI / 256);
 
        // Remap elevation differently for positive values than
        // negative.
        Sampler elevation = new AbstractSampler(-128, 512) {
            @Override
            public double getSample(double x, double y, double z) {
                double r = base.getSample(x, y, z);                
                if( r < 0 ) { 
                    // Basically just knock the valleys down a bit
                    return r * 128;
                }
                return r * 512;
            }
            @Override
            public String toString() {
                return "ElevationRemapping[]";
            }
        };        
        Sampler estimated = elevation;
                
        Sampler temperature, weather, ecology;
        Sampler wetness;
         
        {
            double width = 256*128;
            double height = 128*128;
            Sampler noise = Samplers.resample(new PerlinNoise(seed), 1/width, 0, 1/height);
            // Noise in -1..1 shifted and halved to 0..1.
            temperature = Samplers.scale(Samplers.add(noise, Samplers.constant(1)), 0.5);
        }
                
        {
            double width = 128 * 128;
            double height = 256 * 128;
            wetness = Samplers.resample(new PerlinNoise(seed+1), 1/width, 0, 1/height);
            weather = Samplers.scale(Samplers.add(wetness, Samplers.constant(1)), 0.5);
        }

        {
            Sampler noise1 = Samplers.resample(new PerlinNoise(seed), 1/16.0, 1, 1/16.0);
            Sampler noise2 = Samplers.resample(new PerlinNoise(seed), 1/128.0, 1, 1/128.0);
            Sampler noise3 = Samplers.resample(new PerlinNoise(seed), 1/1024.0, 1, 1/1024.0);
            Sampler veg = Samplers.scale(Samplers.add(noise1, noise2), 0.5);            
            veg = Samplers.scale(Samplers.add(veg, noise3), 0.5);
            // Wetter areas get more vegetation, half as much as the wetness noise.
            veg = Samplers.add(veg, Samplers.scale(wetness, 0.5));
            Sampler vegBase = veg;
            
            // Put it to 0 far above or below water
            double snowLine = 500;
            double treeLine = snowLine;
            double deepWater = -100; // viable water depth
            ecology = new AbstractSampler(-1, 1) {
                @Override
                public double getSample(double x, double y, double z) {
                    // Nothing grows above the snow line or in deep water
                    if( y > snowLine ) {
                        return 0;
                    }                    
                    if( y < deepWater ) {
                        return 0;
                    }
                    
                    // This will actually be an x,z sample because our
                    // noise is all based on x,z 
                    double result = vegBase.getSample(x, 0, z);
                    if( y < 0 ) {
                        // But likely we're in water so... we scale down the
                        // vegetation.
                        result *= 0.5;
                    }
                    
                    return result;
                }
                @Override
                public String toString() {
                    return "VegRemapping[" + snowLine + ", " + treeLine + ", " + deepWater + "]";
                }
            };
            // Clamped so ecology stays in 0..1 even when the summed noise goes negative or above
            // 1.
            ecology = Samplers.clamp(ecology, 0, 1);
        }
        
        // For our sine test code the water level is flat
        Sampler waterLevel = Samplers.constant(0);
        
        return new DefaultWorldFractal(estimated, elevation, waterLevel, temperature, weather, ecology);                
    }   
    
    public static WorldFractal createSample( long seed ) {
        Sampler noise1 = new PerlinNoise(seed);
        Sampler noise2 = new PerlinNoise(seed + 1);
        Sampler sampler;
        
        {
            FractalSum fractal1 = new FractalSum(noise1);
            fractal1.setFrequencyIterations(2);
            FractalSum fractal2 = new FractalSum(noise2);
            fractal2.setFrequencyIterations(2);
            // Both fractals are sampled at 1/4096 scale, so the main features span thousands of
            // units.
            sampler = Samplers.resample(fractal1, 1/4096.0, 1.0, 1/4096.0);
            Sampler sampler2 = Samplers.resample(fractal2, 1/4096.0, 1.0, 1/4096.0);
            sampler = Samplers.add(sampler, sampler2);
        }
        
        {
            // Add a very low frequency variation on top of that
            // ...but only using one of the original base noise functions.
            double width = 4 * 10024;
            double height = 4 * 10024;
            Sampler fractal = Samplers.resample(noise1, 1/width, 1, 1/height);
            
            // Subtracting 0.1 before scaling by 3 pushes this layer down by 0.3 on average.
            fractal = Samplers.subtract(fractal, Samplers.constant(0.1));
            sampler = Samplers.add(sampler, Samplers.scale(fractal, 3));
        }
        
        // Estimated starts out as the scaled base
        Sampler estimated = Samplers.scale(sampler, 200);
        
        // A higher frequency fractal to give the terrain some texture
        Sampler bumpier = new FractalSum(noise1, 8);
        bumpier = Samplers.resample(bumpier, 1/1024.0, 1, 0.0009761811792268644);
        bumpier = Samplers.scale(bumpier, 150);
        
        Sampler base = Samplers.add(estimated, bumpier);
        // Clamp first so reflect only folds values between -188 and 1000 back into -128..512.
        base = Samplers.clamp(base, -188, 1000);
        base = Samplers.reflect(base, -128, 512);
        
        double width;
        double height;
        Sampler temperature, weather, ecology;

        {
            // Temperature is easy to keep well under control with a simple low frequency
            width = 256*128;
            height = 128*128;
            Sampler noise = Samplers.resample(noise1, 1/width, 0, 1/height);
            temperature = Samplers.scale(Samplers.add(noise, Samplers.constant(1)), 0.5);
        }
                
        {
            // Weather 
            width = 128 * 128;
            height = 256 * 128;
            Sampler noise = Samplers.resample(noise2, 1/width, 0, 1/height);
            weather = Samplers.scale(Samplers.add(noise, Samplers.constant(1)), 0.5);
        }

        {
            // Unlike sineWaves, the 1/1024 layer is built but not added into vegBase.
            Sampler veg1 = Samplers.resample(new PerlinNoise(seed), 1/16.0, 1, 1/16.0);
            Sampler veg2 = Samplers.resample(new PerlinNoise(seed), 1/128.0, 1, 1/128.0);
            Sampler veg3 = Samplers.resample(new PerlinNoise(seed), 1/1024.0, 1, 1/1024.0);
            Sampler vegBase = Samplers.scale(Samplers.add(veg1, veg2), 0.5);
            
            // Put it to 0 far above or below water
            double snowLine = 500; 
            double treeLine = snowLine;
            double deepWater = -100; // viable water depth
            ecology = new AbstractSampler(-1, 1) {
                @Override
                public double getSample(double x, double y, double z) {
                    // Nothing grows above the snow line or in deep water
                    if( y > snowLine ) {
                        return 0;
                    }                    
                    if( y < deepWater ) {
                        return 0;
                    }
                    
                    // This will actually be an x,z sample because our
                    // noise is all based on x,z 
                    double result = vegBase.getSample(x, 0, z);
                    if( y < 0 ) {
                        // But likely we're in water so... we scale down the
                        // vegetation
                        result *= 0.5;
                    }
                    
                    return result;
                }
                @Override
                public String toString() {
                    return "VegRemapping[" + snowLine + ", " + deepWater + "]";
                }
            };
            ecology = Samplers.clamp(ecology, 0, 1);
        }        

        // Water level is just a constant to keep things simple
        Sampler waterLevel = Samplers.constant(128);
        
        // Elevations are shifted up by the 128 water level, so sea level sits at y 128 in the
        // output.
        estimated = Samplers.add(estimated, waterLevel);
        // The estimate is kept between 0 and 640.
        estimated = Samplers.clamp(estimated, 0, 640);
        
        base = Samplers.add(base, waterLevel);
        
        return new DefaultWorldFractal(estimated, base, waterLevel, temperature, weather, ecology);        
    }
}
