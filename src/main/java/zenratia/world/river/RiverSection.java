package zenratia.world.river;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellData;
import com.simsilica.mblock.FluidUtils;
import com.simsilica.mworld.CellDataStack;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.morph.AbstractMorphology;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import zenratia.world.FluidTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Straight river segment from start to end, carved into 1024-wide tiles. Water level falls
 * linearly from start.y to end.y. Within radius the bed is dug out and water is set; beyond that,
 * out to influence, the banks are blended.
 */
public class RiverSection extends AbstractMorphology {

    static Logger log = LoggerFactory.getLogger(RiverSection.class);

    private Vec3i start;
    private Vec3i end;
    
    private int depth;
    private int influence;
    private int radius;
    
    // Debugging
    private boolean special;

    public RiverSection( Vec3i start, Vec3i end, int depth, int influence, int radius ) {
        this.start = start;
        this.end = end;
        this.depth = depth;
        this.influence = influence;
        this.radius = radius;
        // Marks one specific segment so renderTestLine draws an extra cell above its line.
        if( end.x == 1050789 && end.z == 1029214 ) {
            this.special = true;
        }
    }

    public Vec3i getStart() {
        return start;
    }

    public Vec3i getEnd() {
        return end;
    }

    public int getDepth() {
        return depth;
    }

    public int getInfluence() {
        return influence;
    }

    public int getRadius() {
        return radius;
    }


    /**
     * Returns tile-local column ids for the segment's bounding box grown by influence and clipped
     * to the 1024 x 1024 tile. The list is empty when the box misses the tile entirely.
     */
    public Iterable<Short> getAffectedColumns( TileId tileId ) {
        List<Short> results = new ArrayList<Short>();

        Vec3i origin = tileId.getWorld(null);

        int xMin = Math.min(start.x, end.x) - influence - origin.x;
        int zMin = Math.min(start.z, end.z) - influence - origin.z;

        int xMax = Math.max(start.x, end.x) + influence - origin.x;
        int zMax = Math.max(start.z, end.z) + influence - origin.z;
 
        if( xMax < 0 || zMax < 0 ) return results;
        if( xMin >= 1024 || zMin >= 1024 ) return results;
 
        xMin = Math.max(0, xMin);
        xMax = Math.min(xMax, 1024-1);
        zMin = Math.max(0, zMin);
        zMax = Math.min(zMax, 1024-1);

        Vec3i min = ColumnId.GRID.worldToCell(xMin, 0.0, zMin);
        Vec3i max = ColumnId.GRID.worldToCell(xMax, 0.0, zMax);
        
        for( int x = min.x; x <= max.x; x++ ) {
            for( int z = min.z; z <= max.z; z++ ) {
                short id = ColumnId.toTileLocalIndexId(x, z);
                results.add(id);
            } 
        }
        
        return results;
    }

    /**
     * Inclusive at both bounds.
     */
    private double clamp( double v, double min, double max ) {
        if( v <= min ) return min;
        if( v >= max ) return max;
        return v;
    }

    /**
     * Linear interpolation from v1 (mix 0) to v2 (mix 1), rounded to the nearest int.
     */
    private int mix( int v1, int v2, double mix ) {
        double d = v1 * (1 - mix) + v2 * mix;
        return (int)Math.round(d);
    } 

    /**
     * Hermite 3t² − 2t³ curve on t clamped to [0, 1]. For example, t = 0.5 gives 0.5, and t = 0.25
     * gives 0.15625.
     */
    private double smoothStep( double edge0, double edge1, double x ) {
        double t = clamp((x - edge0) / (edge1 - edge0), 0, 1);
        return t * t * (3 - 2 * t);
    } 

    /**
     * Edits the tile's terrain and fluid images. Always returns false.
     */
    public boolean morph( Tile tile, Random rand ) {
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluid = tile.get(TerrainImageType.Fluid, TerrainImage.class);
        int size = terrain.getSize();
        // World units per image cell. For example, a 256-pixel image gives skip 4.
        int skip = 1024 / size;

        TileId tileId = tile.getTileId();

        Vec3i origin = tileId.getWorld(null);        
        // Loop bounds are the bounding box grown by influence and clipped to the tile, expressed
        // in tile-local units. The max bounds are exclusive, hence the +1.
        int xMin = Math.max(Math.min(start.x, end.x) - influence, origin.x) - origin.x;
        int xMax = Math.min(Math.max(start.x, end.x) + influence + 1, origin.x + 1024) - origin.x;
        int zMin = Math.max(Math.min(start.z, end.z) - influence, origin.z) - origin.z;
        int zMax = Math.min(Math.max(start.z, end.z) + influence + 1, origin.z + 1024) - origin.z;

        int yStart = start.y;
        int yEnd = this.end.y;
        
        // Direction of our line        
        Vec3d dir = new Vec3d(this.end.x - start.x, 0, this.end.z - start.z);
        double length = dir.length();
        dir.normalizeLocal();
        
        Vec3d localStart = start.subtract(origin).toVec3d();
        localStart.y = 0;
        
        int influenceSq = influence * influence;
        
        // x and z are image cells; x * skip and z * skip are their tile-local world units.
        for( int x = xMin / skip; x * skip < xMax; x++ ) {        
            for( int z = zMin / skip; z * skip < zMax; z++ ) {
            
                // Compute how close we are to the line and where on the line we
                // get projected.
                double xRel = x * skip - localStart.x;
                double zRel = z * skip - localStart.z;
                double project = dir.dot(xRel, 0, zRel);
                
                // Track if we are overextending the ends
                boolean end = false;
                // Points beyond either end are measured to the nearer endpoint, giving rounded
                // caps.
                if( project < 0 || project > length ) {
                    end = true;
                    project = clamp(project, 0, length);
                } 
                
                // Find the closest point on the line                
                Vec3d p = localStart.add(dir.mult(project));
                double dSq = p.distanceSq(x * skip, 0, z * skip);                
                if( dSq > influenceSq ) {
                    // This is too far from the river to matter
                    continue;
                }
                
                // Elevation of 'water' level at the point 'p'
                // Given the total length of the line and where along the line
                // this point projects.
                int riverLevel = (int)(yStart + (yEnd - yStart) * (project / length));
                double d = Math.sqrt(dSq);
                
                // Current terrain elevation
                int y = terrain.getElevation(x, z);
                
                // Record the existing fluid type, if any
                int existingFluid = fluid.getType(x, z);
                 
                if( d <= radius ) {     
                    // Inner circle...  change both fluid and elevation     
                    double r = d / (radius + 1);                    
                    r *= r;
                    
                    // Figure the elevation at this spot relative to the river
                    // elevation                    
                    int yDesired = (int)(riverLevel - depth + r * depth);
                    
                    if( existingFluid == FluidTypes.TYPE_NONE ) {
                        // There was no water here.
                        
                        // This is the bottom of the river.  This could go past
                        // the river depth at the ends.
                        terrain.setElevation(x, z, (short)yDesired);
                        
                        // Set the river's water level, which could be higher than
                        // we just made the river bottom.
                        fluid.setElevation(x, z, (short)riverLevel);
                        fluid.setType(x, z, FluidTypes.TYPE_WATER);
                         
                    } else if( !end ) {
                        // There was water here already.  Don't extend the
                        // end forever.
                        
                        // We may be raising the full river level 
                        int waterLevel = fluid.getElevation(x, z);
                        if( waterLevel < riverLevel ) {
                            // this part of the river is higher and the other
                            // river must have had less influence... raise it
                            // to ours.
                            fluid.setElevation(x, z, (short)riverLevel);
                            fluid.setType(x, z, FluidTypes.TYPE_WATER);
                        } else if( waterLevel > riverLevel ) {
                            // The other river's water is higher, so the bed is shifted up by the
                            // same amount to keep this river's depth below that surface.
                            yDesired += waterLevel - riverLevel;
                        }
                        
                        // Make sure the terrain is currently higher than
                        // the desired river bed.  There are cases, as at
                        // the ends, where it doesn't need changing.
                        if( y > yDesired ) {
                            terrain.setElevation(x, z, (short)yDesired);
                        }
                    }       
                } else {
                    // Outer circle... change only elevation, and only raising
                    // it toward the river level is allowed, and only where
                    // there's no water yet.
                    if( existingFluid == FluidTypes.TYPE_NONE ) {
                        
                        // Bank blend: mix is 1 at d = radius + 1 and 0 at d = influence. The
                        // terrain is only ever raised toward the river level.
                        double mix = clamp((influence - d) / (influence-radius-1), 0, 1);
                        mix = smoothStep(0, 1, mix);
 
                        // Just change the terrain               
                        int yDesired = mix(y, riverLevel, mix);
                        if( y < yDesired ) {
                            terrain.setElevation(x, z, (short)yDesired);
                        }
                    }               
                }
                
            }
        } 
        return false;
    }

    /**
     * Writes fluid cells into one 32 x 32 column within radius of the line. Returns true if any
     * cell was written.
     */
    public boolean morph( ColumnData colData, Tile tile, Random rand ) {
  
        Vec3i origin = colData.getColumnId().getWorld(null);
        Vec3i localOrigin = origin.subtract(tile.getTileId().getWorld(null));
        
        int yStart = start.y;
        int yEnd = this.end.y;
 
        // Direction of our line        
        Vec3d dir = new Vec3d(this.end.x - start.x, 0, this.end.z - start.z);
        double length = dir.length();
        dir.normalizeLocal();

        TerrainImage fluidImage = tile.get(TerrainImageType.Fluid, TerrainImage.class);
        
        Vec3d localStart = start.subtract(origin).toVec3d();
        localStart.y = 0;
        boolean changed = false;
        
        for( int x = 0; x < 32; x++ ) { 
            for( int z = 0; z < 32; z++ ) {
            
                // Compute how close we are to the line and where on the line we
                // get projected.
                double xRel = x - localStart.x;
                double zRel = z - localStart.z;
                double project = dir.dot(xRel, 0, zRel);
                
                // Track if we are overextending the ends
                boolean end = false;
                if( project < 0 || project > length ) {
                    end = true;
                    project = clamp(project, 0, length);
                } 
                
                // Find the closest point on the line                
                Vec3d p = localStart.add(dir.mult(project));
                double dSq = p.distanceSq(x, 0, z);                
                if( dSq > radius * radius ) {
                    // This is too far from the river to matter
                    continue;
                }
                
                // Elevation of 'water' level at the point 'p'
                // Given the total length of the line and where along the line
                // this point projects.
                int rawRiverLevel = (int)(yStart + (yEnd - yStart) * (project / length));
                double riverLevel = yStart + (yEnd - yStart) * (project / length);
                
                // Lower the water surface slightly below the river level
                riverLevel -= 1.25;
                int baseLevel = (int)riverLevel;
                int fluidLevel = (int)((riverLevel - baseLevel) * 8);
       
                if( fluidLevel > 0 ) {
                    // Add a water cell at this partial level
                    int layer = (baseLevel+1) / 32;
                    int y = (baseLevel+1) % 32;
                    FluidData fluid = colData.getFluid()[layer];
                    int value = fluid.getCell(x, y, z);
                    // Any existing cell value is replaced by fluid type 1.
                    value = 1;
                    value = FluidUtils.setLevel(value, fluidLevel); 
                    if( !end ) {
                        fluid.setCell(x, y, z, value);
                        changed = true;
                    } else {
                        int existingLevel = fluidImage.getElevation(localOrigin.x + x, localOrigin.z + z);
                        // At the caps, water is added only where it would not rise above the fluid
                        // surface already recorded in the tile image.
                        if( rawRiverLevel <= existingLevel ) {                        
                            fluid.setCell(x, y, z, value);                        
                            changed = true;
                        } 
                    }                    
                }
                
                // Now go ahead and fill in any cell just shy of this one too 
                // for any angle.
                {
                    int layer = baseLevel / 32;
                    int y = baseLevel % 32;
                    FluidData fluid = colData.getFluid()[layer];
                    int value = FluidUtils.getType(fluid.getCell(x, y, z));                
                    // Only cells that already hold fluid are topped up to full level 8.
                    if( value != 0 ) {
                        // Mark it full
                        value = 1;
                        value = FluidUtils.setLevel(value, 8); 
                        if( !end ) {
                            fluid.setCell(x, y, z, value);                        
                            changed = true;
                        } else {
                            int existingLevel = fluidImage.getElevation(localOrigin.x + x, localOrigin.z + z);
                            if( rawRiverLevel <= existingLevel ) {                        
                                fluid.setCell(x, y, z, value);                        
                                changed = true;
                            }  
                        }                  
                    }
                }
            }
        }
        return changed;             
    }

    /**
     * Debug drawing. Cell 2 traces the line one below the interpolated level, cell 3 marks the
     * start, and cell 4 marks one above the end.
     */
    protected void renderTestLine( ColumnData colData ) {
 
        CellDataStack stack = new CellDataStack(32, colData.getLeafs());
        
        Vec3i origin = colData.getColumnId().getWorld(null);
        
        int yStart = start.y;
        int yEnd = this.end.y;
        
        // Direction of our line        
        Vec3d dir = new Vec3d(this.end.x - start.x, 0, this.end.z - start.z);
        double length = dir.length();
        dir.normalizeLocal();        
        
        Vec3i localStart = start.subtract(origin);
        Vec3i localEnd = end.subtract(origin);
        
        for( double d = 0; d <= length; d += 1.0 ) {
            int x = (int)(localStart.x + d * dir.x);
            int z = (int)(localStart.z + d * dir.z);
            
            if( x < 0 || x >= 32 || z < 0 || z >= 32 ) {
                // Outside of this column
                continue;
            }
                
            int y = yStart + (int)((yEnd - yStart) / length * d);
            
            y--;
            
            stack.setCell(x, y, z, 2);
            
            if( special ) {
                stack.setCell(x, y+1, z, 1);
            }            
        }
        
        if( colData.getColumnId().contains(start) ) {
            stack.setCell(localStart.x, localStart.y, localStart.z, 3);
        }
        
        if( colData.getColumnId().contains(end) ) {
            stack.setCell(localEnd.x, localEnd.y+1, localEnd.z, 4);
        }
    }

    public String toString() {
        return getClass().getSimpleName() + "[start:" + start + ", end:" + end + ", influence:" + influence + ", radius:" + radius + "]";
    }
}
