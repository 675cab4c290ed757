/*
 * Searches a WorldFractal's estimated elevation for a high spawn point and renders a land/sea
 * preview map of a square world area. createPreview samples elevation and water level per pixel
 * and marks shorelines. It then fades land and sea shading away from them in four directional
 * passes and packs the result as A,R,G,B bytes. createMapImage copies those bytes into an ARGB
 * BufferedImage. The one-argument findSpawn runs a wide grid search and then a smaller one around
 * its winner, and no state is shared between calls.
 */
package zenratia.world;

import com.simsilica.mathd.Vec3d;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldUtils {

    static Logger log = LoggerFactory.getLogger(WorldUtils.class);

    public static Vec3d findSpawn( WorldFractal fractal ) {
        // Wide pass: centre 1,015,808 on x and z with radius 32,768 and resolution 1024 gives a
        // 64-unit step, about 1025 samples per axis.
        Vec3d result = findSpawn( fractal, 15.5*64*1024.0, 15.5*64*1024.0, 32*1024, 1024 );
        // Subtracting 0.5 undoes the first call's block-centre offset. Radius 1024 at resolution
        // 32 is again a 64-unit step, giving 33 samples per axis, so only this call's +0.5
        // remains.
        result = findSpawn( fractal, result.x - 0.5, result.z - 0.5, 1024, 32 );
        return result;
    } 

    /**
     * Scans a square grid centred on xStart, zStart with step 2*radius/resolution, both ends
     * included. It returns the sample with the highest estimated elevation, and ties keep the
     * first one found because the comparison is strict.
     */
    public static Vec3d findSpawn( WorldFractal fractal, double xStart, double zStart, double radius, double resolution ) {
        Vec3d best = null;
        double max = 0; 
        double step = (radius * 2) / resolution;
        for( double x = xStart - radius; x <= xStart + radius; x += step ) {
            for( double z = zStart - radius; z <= zStart + radius; z += step ) {
                double y = fractal.getEstimatedElevation(x, z);
                // The first sample seeds max, so the starting 0 cannot beat a map whose elevations
                // are all negative. With a non-negative radius the loops always take this first
                // sample.
                if( best == null ) {
                    max = y;
                    best = new Vec3d(x, y, z);
                } else if( y > max ) {
                    max = y;
                    best.set(x, y, z);
                }                
            }
        }
        
        // Just 0.5 to offset to the center of a block
        best.addLocal(0.5, 0, 0.5);
        
        return best;
    } 

    public static BufferedImage createMapImage( WorldFractal fractal, int imageSize, double xStart, double zStart, double mapSize ) {

        // Got to go back and forth with the java crap
        ByteBuffer data = ByteBuffer.wrap( createPreview(fractal, imageSize, xStart, zStart, mapSize) );
        BufferedImage image = new BufferedImage(imageSize, imageSize, BufferedImage.TYPE_INT_ARGB);
        // This writes straight into the raster's backing array. ByteBuffer reads are big-endian,
        // so each A,R,G,B byte group becomes one 0xAARRGGBB int, the packing TYPE_INT_ARGB uses.
        int[] outArray = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
        IntBuffer argbBuff = data.asIntBuffer();
        argbBuff.clear();
        // The preview holds exactly imageSize*imageSize ints, so this fills the whole array.
        argbBuff.get(outArray);

        return image;
    }

    /**
     * Returns imageSize*imageSize*4 bytes covering mapSize world units from xStart, zStart.
     * Shorelines are opaque black, and land and sea get green and blue shading that fades with
     * distance from the shore.
     */
    public static byte[] createPreview( WorldFractal fractal, int imageSize, double xStart, double zStart, double mapSize ) {

        // Type is positive for land, negative for sea
        int[][] type = new int[imageSize][imageSize];

        // Color holds green in bits 8-15 and blue in bits 0-7, -1 for edges
        int[][] color = new int[imageSize][imageSize];
        
        double size = mapSize;
        // World units per pixel; for example, mapSize 4096 over 256 pixels gives 16.
        double scale = size / imageSize;
        double x = xStart;
        // Rows start at the highest sampled z and step down, so the top row is the far z edge
        // while x grows to the right.
        double z = zStart + size - scale;

        for( int i = 0; i < imageSize; i++ ) {
            x = xStart;
            for( int j = 0; j < imageSize; j++ ) {
            
                double y = fractal.getEstimatedElevation(x, z);
                
                double w = fractal.getWaterLevel(x, y, z);
                if( y > w ) {
                    // Arrays are indexed [column][row]. Later passes test only type > 0, so any
                    // land value that truncates to zero is grouped with sea.
                    type[j][i] = (int)y;
                } else {
                    type[j][i] = -(int)y;
                }
                 
                x += scale;
            }
            z -= scale;
        }
 
        // Find the edges       
        int margin = imageSize / 16;
        // margin is the fade length in pixels, 16 for a 256-pixel image. mult turns a 0-255
        // intensity back into remaining steps: 255 / 15.94 gives 16.
        double mult = 255.0 / margin;
        // Horizontal passes scan each row left to right, then right to left. A land/sea change
        // marks that pixel and the one before it -1 and restarts fade at margin. Each following
        // same-type pixel gets fade/margin*255 in green for land or blue for sea, keeping the
        // larger of that and the stored value. With margin 16 this gives 255, 239, 223, down to
        // 15.
        for( int i = 0; i < imageSize; i++ ) {       
            // Seeding last with the first pixel's type keeps that pixel from counting as a change.
            boolean last = type[0][i] > 0;
            int fade = 0;
            
            for( int j = 0; j < imageSize; j++ ) {
                boolean val = type[j][i] > 0;
                if( val == last && fade > 0 ) {
                    double s = (double)fade / (double)margin;
                    if( last ) {
                        int g = (color[j][i] >> 8) & 0xff;
                        color[j][i] = Math.max(g, ((int)(s * 255) & 0xff)) << 8;
                    } else {
                        int b = color[j][i] & 0xff;
                        color[j][i] = Math.max(b, ((int)(s * 255) & 0xff));
                    }
                    fade--;                    
                } else if( val != last ) {
                    color[j][i] = -1; 
                    if( j > 0 ) {
                        color[j-1][i] = -1;
                    }
                    fade = margin;                    
                }
                last = val;                
            }
                 
            // The reverse scan fades from the other side of each shoreline, and the max keeps the
            // stronger value, which comes from the nearer shore.
            last = type[imageSize-1][i] > 0;
            fade = 0;
            for( int j = imageSize-1; j >= 0; j-- ) {
                int c = color[j][i];
                boolean val = type[j][i] > 0;
                if( val == last && fade > 0 ) {                  
                    double s = (double)fade / (double)margin;
                    if( last ) {
                        int g = (c >> 8) & 0xff;
                        color[j][i] = Math.max(g, ((int)(s * 255) & 0xff)) << 8;
                    } else {
                        int b = c & 0xff;
                        color[j][i] = Math.max(b, ((int)(s * 255) & 0xff));
                    }
                    fade--;                      
                } else if( val != last ) {
                    color[j][i] = -1;
                    if( j > 0 ) {
                        color[j-1][i] = -1;
                    }
                    fade = margin;                    
                }
                last = val;                
            }   
        }
               
        // Vertical passes scan each column top to bottom, then bottom to top. Here a stored shade
        // (c > 0) is turned back into steps with mult and can lengthen the current fade, capped at
        // margin, so horizontal shading spreads vertically and corners fill in.
        for( int j = 0; j < imageSize; j++ ) {
            boolean last = type[j][0] > 0;
            int fade = 0;
            
            for( int i = 0; i < imageSize; i++ ) {
                int c = color[j][i];
                boolean val = type[j][i] > 0;
                if( val == last ) {
                    int g = (c >> 8) & 0xff;
                    int b = c & 0xff;
                    // The c > 0 test excludes -1 shoreline marks and unshaded zeros.
                    if( c > 0 ) {
                        // Use the longest fade
                        if( val ) {
                            fade = Math.max(fade, (int)(g / mult));
                        } else {
                            fade = Math.max(fade, (int)(b / mult));
                        }
                        fade = Math.min(margin, fade);
                    }
                    if( fade > 0 ) {
                        double s = (double)fade / (double)margin;
                        if( last ) {                            
                            color[j][i] = Math.max(g, ((int)(s * 255) & 0xff)) << 8;
                        } else {
                            color[j][i] = Math.max(b, ((int)(s * 255) & 0xff));
                        }
                    }
                    // On runs with no stored shade, fade drops below zero; the max above restores
                    // it when shading is met again.
                    fade--;                    
                } else if( val != last ) {
                    color[j][i] = -1; 
                    if( i > 0 ) {
                        color[j][i-1] = -1;
                    }
                    fade = margin;                    
                }
                last = val;                
            }
                 
            last = type[j][imageSize-1] > 0;
            fade = 0;
            for( int i = imageSize-1; i >= 0; i-- ) {
                int c = color[j][i];
                boolean val = type[j][i] > 0;
                if( val == last ) {
                    int g = (c >> 8) & 0xff;
                    int b = c & 0xff;
                    if( c > 0 ) {
                        // Use the longest fade
                        if( val ) {
                            fade = Math.max(fade, (int)(g / mult));
                        } else {
                            fade = Math.max(fade, (int)(b / mult));
                        }
                        fade = Math.min(margin, fade);                        
                    }  
                    if( fade > 0 ) {                  
                        double s = (double)fade / (double)margin;
                        if( last ) {
                            color[j][i] = Math.max(g, ((int)(s * 255) & 0xff)) << 8;
                        } else {
                            color[j][i] = Math.max(b, ((int)(s * 255) & 0xff));
                        }
                    }                
                    fade--;                      
                } else if( val != last ) {
                    color[j][i] = -1;
                    if( i > 0 ) {
                        color[j][i-1] = -1;
                    }
                    fade = margin;                    
                }   
                last = val;             
            }   
        }
        
        // Now we need to convert to bytes
        byte[] img = new byte[imageSize * imageSize * 4];
        // Bytes follow the raster's row-major order, with row i outer and column j inner.
        int pos = 0;
        for( int i = 0; i < imageSize; i++ ) {
            for( int j = 0; j < imageSize; j++ ) {
                int c = color[j][i];
                
                if( c < 0 ) {
                    img[pos++] = (byte)0xff;
                    img[pos++] = 0;
                    img[pos++] = 0;
                    img[pos++] = 0;
                } else {
                    // java's ARGB is not ARGB
                    int r = 0;
                    int g = (c >> 8) & 0xff;
                    int b = c & 0xff;
                    
                    // Alpha is the normalised fade strength. Land is squared and scaled to at most
                    // 196, and sea is scaled to at most 64, so land shading is stronger.
                    double a = Math.max(g,b) / 255.0;                    
                    // Every write stores one channel or -1, so at most one of g and b is set, and
                    // a pixel with neither stays fully transparent. For example, g 128 gives alpha
                    // (128/255)^2*196, about 49, and b 128 gives 128/255*64, about 32.
                    if( g > 0 ) {
                        g = 0xff;
                        b = 0;
                        a *= a; // make them more obvious
                        a *= 196;                                
                    } else if( b > 0 ) {
                        g = 0;
                        b = 0xff;
                        a *= 64;                                
                    }                    
                    // The byte cast keeps the low eight bits, so alphas up to 196 keep their
                    // unsigned value in the image.
                    img[pos++] = (byte)a;
                    img[pos++] = (byte)r;
                    img[pos++] = (byte)g;
                    img[pos++] = (byte)b;
                }
            }
        } 
        return img;       
    }
}
