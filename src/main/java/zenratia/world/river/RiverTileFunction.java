package zenratia.world.river;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.DataVersion;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;
import com.simsilica.mworld.tile.morph.MorphologyLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import zenratia.world.FluidTypes;
import zenratia.world.TerrainTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carves rivers into a tile's terrain; accept() runs only the downhill path tracer, and the other
 * accept variants are alternative strategies.
 */
public class RiverTileFunction implements TileFunction {

    static Logger log = LoggerFactory.getLogger(RiverTileFunction.class);
    
    private int seaLevel = 128;
    
    public void accept( Tile tile ) {
        accept4(tile);
    }    
     
    /**
     * Traces one river downhill from the tile's highest point and records it as RiverSection
     * morphology, so terrain is shaped later from those sections.
     */
    public void accept4( Tile tile ) {

        MorphologyLayer morph = tile.get(MorphologyLayer.class);
        // A layer created here gets load version -1; a layer whose load version is at least 0 was
        // loaded from storage and already has its rivers, so it is left as is.
        if( morph == null ) {
            morph = new MorphologyLayer(tile.getTileId(), new DataVersion(0, -1));
            tile.put(MorphologyLayer.class, morph);
        } else if( morph.getVersion().getLoadVersion() >= 0 ) {
            return;
        }

        int riverDepth = 5; // carve this many meters into the hillside (below water line)
        int riverRadius = 5; // radius of horizontal river
        
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);        

        Vec3i origin = tile.getTileId().getWorld(null);
                
        // Walk the terrain and find the highest spot as the starting point.
        Vec3i highest = null;
        int maxElevation = 0;
        // Scanning 16..1007 keeps the start point away from the 1024-wide tile edge; if nothing
        // rises above 0, highest stays null.
        for( int x = 16; x < 1008; x++ ) {
            for( int z = 16; z < 1008; z++ ) {
                int y = terrain.getElevation(x, z);
                if( y > maxElevation ) {
                    highest = new Vec3i(x, y, z);
                    maxElevation = y;
                } 
            }
        }

        LinkedList<Vec3i> pending = new LinkedList<Vec3i>();
        List<Vec3i> path = new ArrayList<Vec3i>();
        pending.add(highest);
        
        // Setup a 2D grid of the spots that may no longer be used: the
        // map border and, later, the areas around visited points.
        boolean[][] visited = new boolean[1024][1024];
        for( int x = 0; x < 1024; x++ ) {
            for( int z = 0; z < 1024; z++ ) {
                // Marks an 8-cell border on all four sides as unusable, so the path never
                // steps there.
                if( x < 8 || z < 8 ) {
                    visited[x][z] = true;
                } else if( x >= 1016 || z >= 1016 ) {
                    visited[x][z] = true;
                }

                // Shuttering parts of the map.  This should probably be
                // done elsewhere.
                if( x == 0 || z == 0 ) {
                    terrain.setType(x, z, TerrainTypes.TYPE_STONE3);
                }              
            }
        }
        
        int visitRadius = 12;
        // Each step appends the current point to the path, then queues at most one next point, so
        // the queue never holds more than one entry.
        while( !pending.isEmpty() ) {
            Vec3i v = pending.removeFirst();
            path.add(v);
            
            // Once the point sits more than riverDepth below sea level, the carved bed is already
            // underwater and tracing stops.
            if( v.y < seaLevel - riverDepth ) {
                // We're basically wet now.
                break;
            }
            
            // Mark an area around the point as visited               
            for( int i = -visitRadius; i <= visitRadius; i++ ) {
                // Blocking a 25x25 square around each visited point keeps later steps from
                // doubling back into the river's own bed.
                for( int k = -visitRadius; k <= visitRadius; k++ ) {
                    int x = v.x + i;
                    int z = v.z + k;
                    if( x < 0 || z < 0 || x >= 1024 || z >= 1024 ) {
                        continue;
                    }
                    visited[x][z] = true;
                }
            }
        
            // Look for the lowest point X units away, rotating outward
            // until we find one.
            Vec3i min = null;
            // Tries rings of radius 16, 32 and 48; the first ring with a usable point wins, and if
            // none has one the loop ends and tracing stops.
            for( double searchRadius = 16; searchRadius < 64; searchRadius += 16 ) {

                int radials = 360;
                double deltaRads = Math.PI*2 / radials;
                // Only points strictly lower than the current one qualify in this pass, so the
                // river always flows downhill when it can.
                int minElevation = v.y;                
                
                min = null;
                for( int i = 0; i < radials; i++ ) {
                    double rads = deltaRads * i;
                    double xd = Math.cos(rads) * searchRadius;
                    double zd = Math.sin(rads) * searchRadius;
                    int x = (int)(v.x + xd);
                    int z = (int)(v.z + zd);
                    
                    if( x < 0 || z < 0 || x >= 1024 || z >= 1024 ) {
                        continue;
                    }

                    // Don't consider points we've already visited or that
                    // hard against the edge of the map.
                    if( visited[x][z] ) {
                        continue;
                    }

                    int y = terrain.getElevation(x, z);
                    
                    if( y < minElevation ) {
                        min = new Vec3i(x, y, z);
                        minElevation = y;
                    }
                }
                if( min != null ) {                
                    pending.add(min);
                    break;
                }

                // Still no match?  Then lets scan again but look
                // for anything <= the current elevation.
                minElevation = v.y;

                min = null;
                for( int i = 0; i < radials; i++ ) {
                    double rads = deltaRads * i;
                    double xd = Math.cos(rads) * searchRadius;
                    double zd = Math.sin(rads) * searchRadius;
                    int x = (int)(v.x + xd);
                    int z = (int)(v.z + zd);
                    
                    if( x < 0 || z < 0 || x >= 1024 || z >= 1024 ) {
                        continue;
                    }

                    // Don't consider points we've already visited or that
                    // hard against the edge of the map.
                    if( visited[x][z] ) {
                        continue;
                    }

                    int y = terrain.getElevation(x, z);
                    
                    if( y <= minElevation ) {
                        min = new Vec3i(x, y, z);
                        minElevation = y;
                    }
                }
                if( min != null ) {                
                    pending.add(min);
                    break;
                }

            }
            
            // For now, if we didn't find one in several radii then we will
            // call it quits.
        }

        // Reversed so sections run from the river's end to its source.
        Collections.reverse(path);
        Vec3i last = null;
        for( Vec3i v : path ) {
            // Path points are tile-local, and adding the tile's world origin turns them into world
            // coordinates for the morphology.
            v = origin.add(v);
            // Points below sea level are raised to it, so sections running into the sea stay level
            // at the water surface.
            if( v.y < seaLevel ) {
                // Very simple, for now, just flatten the water... we can keep
                // the irregular sea floor though! :)
                v.y = seaLevel;
            }
            if( last != null ) {
                // Each consecutive pair of points becomes one section; a path of n points gives n
                // - 1 sections, and a single point gives none.
                morph.addMorphology(new RiverSection(last, v, riverDepth, 15, riverRadius));
            }
            last = v;
        }
        
    }    

    /**
     * Places straight test rivers along x at z = 128, 384, 640 and 896, each sampled every 16
     * cells and following the terrain height.
     */
    public void accept3( Tile tile ) {

        MorphologyLayer morph = tile.get(MorphologyLayer.class);
        if( morph == null ) {
            morph = new MorphologyLayer(tile.getTileId(), new DataVersion(0, -1));
            tile.put(MorphologyLayer.class, morph);
        }

        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);        

        Vec3i origin = tile.getTileId().getWorld(null);
         
        Vec3i last = null;
        for( int z = 128; z < 1024; z += 256 ) {
            last = null;
            for( int x = 0; x < 1024; x += 16 ) {
                int y = terrain.getElevation(x, z);
                Vec3i v = origin.add(x, y, z);
                if( last != null ) {
                    morph.addMorphology(new RiverSection(last, v, 5, 15, 5));
                }
                last = v;
            }
        }
        
    }
    
    /**
     * Linear blend: mix 0 gives v1 and mix 1 gives v2, e.g. mix(100, 120, 0.25) = 105.
     */
    private int mix( int v1, int v2, double mix ) {
        double d = v1 * (1 - mix) + v2 * mix;
        return (int)Math.round(d);
    }
 
    private double clamp(double v, double min, double max) {
        v = Math.max(v, min);
        return Math.min(v, max);
    }
    
    /**
     * Hermite smoothstep gives a 0..1 curve with a flat slope at both ends, e.g. x = 0.5 gives 0.5
     * and x = 0.25 gives 0.15625.
     */
    private double smoothStep(double edge0, double edge1, double x) {
        double t = clamp((x - edge0) / (edge1 - edge0), 0, 1);
        return t * t * (3 - 2 * t);
    }    

    /**
     * Carves rivers directly into the terrain and fluid images: horizontal rivers every 256 cells
     * starting at z = 128, plus one diagonal river along x == z.
     */
    public void accept2( Tile tile ) {
        
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);
        
        int size = terrain.getSize();
        int skip = 1024 / size;
                
        int influence = 15;
        int riverRadius = 5;
        int riverDepth = 5;
        
        // Marks every 32-wide z band within influence of a river; for example z = 128 with
        // influence 15 covers bands 3 through 4.
        int[] rivers = new int[32];  // 1024 / 32 = 32 bands
        Arrays.fill(rivers, -1);
        
        // Left to right
        for( int z = 128; z < size; z += 256 ) {
  
            int min = (z - influence) / 32;
            int max = (z + influence) / 32;
            for( int i = min; i <= max; i++ ) {
                rivers[i] = z;
            }
        }

        // Caches the terrain height along each river's centerline so later carving does not alter
        // the reference level.
        int[][] riverHeights = new int[rivers.length][size];
        for( int i = 0; i < 32; i++ ) {
            if( rivers[i] == -1 ) {
                continue;
            }
            int[] heights = riverHeights[i];
            for( int x = 0; x < size; x++ ) {
                heights[x] = terrain.getElevation(x, rivers[i]);
            }
        }
        
        int[] diagonal = new int[size];
        for( int i = 0; i < size; i++ ) {
            diagonal[i] = terrain.getElevation(i, i);
        }
        
        for( int x = 0; x < size; x += skip ) {
            for( int z = 0; z < size; z += skip ) {    
                // Pass 0 handles the left to right rivers, pass 1 the
                // diagonal river.
                for( int i = 0; i < 2; i++ ) {                    
                    
                    int riverLevel;
                    double d;
                    if( i == 0 ) {
                        int col = z/32;
                        int zRiver = rivers[col];
                        if( zRiver == -1 ) {
                            continue;
                        }
                        riverLevel = riverHeights[col][x];
                        d = Math.abs(z - zRiver);
                    } else {
                        // dx is half the signed offset from the diagonal, so x + dx lands on the
                        // nearest diagonal point and d = |dx| * sqrt(2) is the distance to it.
                        double dx = (z - x) * 0.5;
                        d = Math.abs(dx);
                        d = Math.sqrt(d*d + d*d);                        
                        riverLevel = diagonal[x + (int)dx];
                    }
                    
                    if( d > influence ) {
                        continue;
                    }

                    // Get the height of the terrain and the paired river height
                    // for that column
                    int y = terrain.getElevation(x, z);
 
                    if( d <= riverRadius ) {
                        // Note: water level will be from fluid if set instead
                        // of river height;
                        int yRiver = Math.max(riverLevel, fluid.getElevation(x, z));
                        // The bed sits riverDepth below the water surface, and ground already
                        // lower is never raised.
                        y = Math.min(y, yRiver - riverDepth);
                        terrain.setElevation(x, z, (short)y);
                        
                        // If we're anywhere close to a river then there will be no
                        // trees
                        byte type = terrain.getType(x, z);
                        terrain.setType(x, z, TerrainTypes.setFoliageLevel(type, 0));                        

                        if( fluid.getElevation(x, z) < yRiver ) {
                            fluid.setElevation(x, z, (short)yRiver);
                            fluid.setType(x, z, FluidTypes.TYPE_WATER);
                        }
                    } else {
                        // Not actually in the river...
                        if( y < riverLevel ) {
                            // Check the proximity of the level in question...
                            if( fluid.getType(x, z) > 0 ) {
                                // Leave the fluid bits alone
                                continue;
                            }
                            // Make sure the terrain at least matches the river
                            // level at the edge.
                            // We want a nicish transition...
                            double mix = 1.0 - (d - riverRadius) / (influence - riverRadius - 1);
                            mix = smoothStep(0, 1, mix);
                            y = mix(y, riverLevel, mix);
                            terrain.setElevation(x, z, (short)y);
                        }
                    }
                }
            }
        }        
    }
    
    /**
     * Carves horizontal rivers at z = 128, 384, ... on every column, raising the low banks on both
     * sides and cutting a rounded channel in the middle.
     */
    public void accept1( Tile tile ) {
        
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);
        
        int size = terrain.getSize();
                
        int radius = 5;
        int riverDepth = 5;
        int raiseRadius = 15;
        
        // The band beyond the channel radius that gets raised: 15 - 5 = 10 cells on each side.
        int border = raiseRadius - radius;
        
        for( int i = 0; i < size; i++ ) {
            for( int k = 128; k < size; k += 256 ) {
                int riverLevel = Math.max(terrain.getElevation(i, k), fluid.getElevation(i, k));
   
                for( int b = 0; b < border; b++ ) {

                    // Negative offsets step outward from just past the channel on the low-z side;
                    // the loop below mirrors this on the high-z side.
                    int r = -(radius+b+1);

                    int y = terrain.getElevation(i, k + r);
                    if( y < riverLevel ) {

                        double mix = 1.0 - (double)b/border;
                        mix = smoothStep(0, 1, mix);
                        y = mix(y, riverLevel, mix);                        
                        terrain.setElevation(i, k + r, (short)y);
                    }

                    if( b == 0 ) {
                        // Limit the foliage right at the river bank, none where
                        // the bank rises well above the water
                        byte type = terrain.getType(i, k + r);
                        int foliage = TerrainTypes.getFoliageLevel(type);
                        if( y - riverLevel >= 2 ) {
                            foliage = 0;
                        }
                        // Foliage at the bank is capped at 1, and set to 0 where the bank is 2 or
                        // more above the water.
                        type = TerrainTypes.setFoliageLevel(type, Math.min(1, foliage));
                        terrain.setType(i, k + r, type);
                    }              
                }
            
                for( int b = 0; b < border; b++ ) {
                    int r = radius+b+1;

                    int y = terrain.getElevation(i, k + r);
                    if( y < riverLevel ) {

                        double mix = 1.0 - (double)b/border;
                        mix = smoothStep(0, 1, mix);
                        y = mix(y, riverLevel, mix);                        
                        terrain.setElevation(i, k + r, (short)y);
                    }

                    if( b == 0 ) {
                        // Limit the foliage right at the river bank, none where
                        // the bank rises well above the water
                        byte type = terrain.getType(i, k + r);
                        int foliage = TerrainTypes.getFoliageLevel(type);
                        if( y - riverLevel >= 2 ) {
                            foliage = 0;
                        }
                        type = TerrainTypes.setFoliageLevel(type, Math.min(1, foliage));
                        terrain.setType(i, k + r, type);
                    }              
                }
                    
                // Now add a strip of V
                for( int r = -radius; r <= radius; r++ ) {
                    short y = terrain.getElevation(i, k + r);
                        
                    // Scale the depth by the distance from the center
                    // Scale it on a curve so that we don't just get a
                    // 'V' trench...
                    double df = Math.abs(r) / (double)(radius+1);
                    df = df*df;                        
                    int depth = riverDepth - (int)(df * riverDepth);                        
                    if( y > riverLevel - depth ) {
                        terrain.setElevation(i, k + r, (short)(riverLevel - depth));
                    }
         
                    
                    // Fluid is only ever raised to the river level, so existing higher water is
                    // kept.
                    if( fluid.getElevation(i, k + r) < riverLevel ) {
                        fluid.setElevation(i, k + r, (short)riverLevel);
                        fluid.setType(i, k + r, FluidTypes.TYPE_WATER);
                    }
                }
            }
        }
        
    }
}
