// Stand-in for mblock.phys MBlockCollisionSystem: collisions of bodies with the solid cells
// of a World (block type != 0), ground and wall contacts for the control drivers, pushing
// bodies back out of the cells, and ray picks that walk the cells along a ray.
package com.simsilica.mblock.phys;

import com.simsilica.mathd.AaBBox;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mphys.Collider;
import com.simsilica.mphys.Contact;
import com.simsilica.mphys.RigidBody;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.World;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class MBlockCollisionSystem implements Collider {

    /** Walls lower than this above the feet are stepped into and then pushed up onto. */
    public static final double STEP_HEIGHT = 0.55;
    private static final double EPS = 1e-6;
    private static final double TOUCH = 0.05;

    private final World world;
    private final Vec3d temp = new Vec3d();

    public MBlockCollisionSystem( World world ) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    /** True when the cell holds a block.  Below the world's bottom counts as solid. */
    public boolean isSolid( int x, int y, int z ) {
        if( y < 0 ) {
            return true;
        }
        temp.set(x + 0.5, y + 0.5, z + 0.5);
        return MaskUtils.getType(world.getWorldCell(temp)) != 0;
    }

    private static int lo( double v ) {
        return (int)Math.floor(v + EPS);
    }

    private static int hi( double v ) {
        return (int)Math.floor(v - EPS);
    }

    /** True when any cell in the box of cells [x0..x1, y0..y1, z0..z1] is solid. */
    protected boolean anySolid( int x0, int y0, int z0, int x1, int y1, int z1 ) {
        for( int x = x0; x <= x1; x++ ) {
            for( int y = y0; y <= y1; y++ ) {
                for( int z = z0; z <= z1; z++ ) {
                    if( isSolid(x, y, z) ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public <K, S> void findContacts( RigidBody<K, S> body, List<Contact<K, S>> store ) {
        AaBBox b = body.getWorldBounds();
        Vec3d min = b.getMin();
        Vec3d max = b.getMax();
        double cx = (min.x + max.x) * 0.5;
        double cz = (min.z + max.z) * 0.5;

        // Ground: solid cells just below the feet
        int below = (int)Math.floor(min.y - TOUCH);
        if( below < lo(min.y) && anySolid(lo(min.x), below, lo(min.z), hi(max.x), below, hi(max.z)) ) {
            double pen = Math.max(0, below + 1 - min.y);
            store.add(new Contact<K, S>(body, null, new Vec3d(cx, min.y, cz), new Vec3d(0, 1, 0), pen));
        }

        // Walls: solid cells just outside each side.  The contact point is at the feet when only
        // the lowest row is solid (a ledge to climb), else at the highest solid row.
        int y0 = lo(min.y);
        int y1 = hi(max.y);
        wall(body, store, (int)Math.floor(max.x + TOUCH), hi(max.x), y0, y1, lo(min.z), hi(max.z), true,
             new Vec3d(-1, 0, 0), max.x, cz, min.y);
        wall(body, store, (int)Math.floor(min.x - TOUCH), lo(min.x), y0, y1, lo(min.z), hi(max.z), true,
             new Vec3d(1, 0, 0), min.x, cz, min.y);
        wall(body, store, (int)Math.floor(max.z + TOUCH), hi(max.z), y0, y1, lo(min.x), hi(max.x), false,
             new Vec3d(0, 0, -1), max.z, cx, min.y);
        wall(body, store, (int)Math.floor(min.z - TOUCH), lo(min.z), y0, y1, lo(min.x), hi(max.x), false,
             new Vec3d(0, 0, 1), min.z, cx, min.y);
    }

    private <K, S> void wall( RigidBody<K, S> body, List<Contact<K, S>> store, int cell, int inside,
                              int y0, int y1, int a0, int a1, boolean xSide, Vec3d normal,
                              double face, double across, double feet ) {
        if( cell == inside ) {
            return; // not touching a cell boundary on this side
        }
        int highest = Integer.MIN_VALUE;
        for( int y = y0; y <= y1; y++ ) {
            for( int a = a0; a <= a1; a++ ) {
                if( xSide ? isSolid(cell, y, a) : isSolid(a, y, cell) ) {
                    highest = y;
                }
            }
        }
        if( highest == Integer.MIN_VALUE ) {
            return;
        }
        double py = highest == y0 ? feet : highest;
        Vec3d point = xSide ? new Vec3d(face, py, across) : new Vec3d(across, py, face);
        store.add(new Contact<K, S>(body, null, point, normal, 0));
    }

    @Override
    public <K, S> boolean resolve( RigidBody<K, S> body, Vec3d previous ) {
        AaBBox b = body.getWorldBounds();
        Vec3d pos = body.position;
        Vec3d v = body.getLinearVelocity();
        // Box extents relative to the body position
        double nx = b.getMin().x - pos.x, ny = b.getMin().y - pos.y, nz = b.getMin().z - pos.z;
        double px = b.getMax().x - pos.x, py = b.getMax().y - pos.y, pz = b.getMax().z - pos.z;
        double x = previous.x, y = pos.y, z = previous.z;

        // Vertical first, in the old footprint: feet inside a solid cell go up onto its top,
        // a head inside a solid cell while rising stops the rise.
        int fx0 = lo(x + nx), fx1 = hi(x + px), fz0 = lo(z + nz), fz1 = hi(z + pz);
        int feet = (int)Math.floor(y + ny);
        boolean grounded = false;
        if( anySolid(fx0, feet, fz0, fx1, feet, fz1) ) {
            grounded = true;
            y = feet + 1 - ny;
            if( v.y < 0 ) {
                v.y = 0;
            }
        } else if( v.y > 0 ) {
            int head = hi(y + py);
            if( head > hi(previous.y + py) && anySolid(fx0, head, fz0, fx1, head, fz1) ) {
                y = head - py - EPS;
                v.y = 0;
            }
        }
        int y0 = lo(y + ny + Math.min(STEP_HEIGHT, (py - ny) * 0.5));
        int y1 = hi(y + py);

        // Then each horizontal axis on its own, so bodies slide along walls
        if( pos.x != x && anySolid(lo(pos.x + nx), y0, fz0, hi(pos.x + px), y1, fz1) ) {
            v.x = 0;
        } else {
            x = pos.x;
        }
        if( pos.z != z && anySolid(lo(x + nx), y0, lo(pos.z + nz), hi(x + px), y1, hi(pos.z + pz)) ) {
            v.z = 0;
        } else {
            z = pos.z;
        }
        pos.set(x, y, z);
        return grounded;
    }

    /**
     * Walks the cells along the ray (voxel traversal) up to maxDistance and returns each solid
     * cell it enters, in ray order, with the point where the ray enters it.
     */
    public Iterator<BlockIterator.Intersection> rayIterator( Rayd ray, double maxDistance ) {
        return new RayWalker(ray.getOrigin(), ray.getDirection(), maxDistance);
    }

    private class RayWalker implements Iterator<BlockIterator.Intersection> {
        private final double ox, oy, oz, dx, dy, dz, max;
        private final int sx, sy, sz;
        private final double tdx, tdy, tdz;
        private int x, y, z;
        private double tx, ty, tz;
        private double t;
        private BlockIterator.Intersection next;
        private boolean done;

        RayWalker( Vec3d origin, Vec3d dir, double max ) {
            double len = Math.sqrt(dir.x * dir.x + dir.y * dir.y + dir.z * dir.z);
            if( len == 0 ) {
                len = 1;
            }
            ox = origin.x; oy = origin.y; oz = origin.z;
            dx = dir.x / len; dy = dir.y / len; dz = dir.z / len;
            this.max = max;
            x = (int)Math.floor(ox); y = (int)Math.floor(oy); z = (int)Math.floor(oz);
            sx = dx > 0 ? 1 : -1; sy = dy > 0 ? 1 : -1; sz = dz > 0 ? 1 : -1;
            tdx = dx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dx);
            tdy = dy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dy);
            tdz = dz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dz);
            tx = dx == 0 ? Double.POSITIVE_INFINITY : ((dx > 0 ? x + 1 : x) - ox) / dx;
            ty = dy == 0 ? Double.POSITIVE_INFINITY : ((dy > 0 ? y + 1 : y) - oy) / dy;
            tz = dz == 0 ? Double.POSITIVE_INFINITY : ((dz > 0 ? z + 1 : z) - oz) / dz;
            t = 0;
            // The starting cell counts too
            if( isSolid(x, y, z) ) {
                next = hit();
            }
        }

        private BlockIterator.Intersection hit() {
            // Nudged into the cell so that flooring the point finds this cell
            double d = t == 0 ? 0 : t + 1e-5;
            return new BlockIterator.Intersection(new Vec3i(x, y, z), new Vec3d(ox + dx * d, oy + dy * d, oz + dz * d));
        }

        private void advance() {
            while( next == null && !done ) {
                if( tx <= ty && tx <= tz ) {
                    t = tx; tx += tdx; x += sx;
                } else if( ty <= tz ) {
                    t = ty; ty += tdy; y += sy;
                } else {
                    t = tz; tz += tdz; z += sz;
                }
                if( t > max ) {
                    done = true;
                    return;
                }
                if( isSolid(x, y, z) ) {
                    next = hit();
                }
            }
        }

        @Override
        public boolean hasNext() {
            advance();
            return next != null;
        }

        @Override
        public BlockIterator.Intersection next() {
            if( !hasNext() ) {
                throw new NoSuchElementException();
            }
            BlockIterator.Intersection result = next;
            next = null;
            return result;
        }
    }
}
