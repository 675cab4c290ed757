/*
 * Pins down the value rules of the entity components: ClaimArea corner sorting, inclusive x/z
 * tests and corner moves, hundredth rounding of the two volume types, and which ContainedIn fields
 * take part in equality.
 */
package zenratia.es;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class ComponentRulesTest {

    /**
     * Builds a flat area at y 0 from two x/z corners, used as the other side in the intersects
     * checks.
     */
    private static ClaimArea area( int x1, int z1, int x2, int z2 ) {
        return new ClaimArea(new Vec3i(x1, 0, z1), new Vec3i(x2, 0, z2));
    }

    @Test
    public void claimAreaRules() {
        // Corners in any order; sizes are max - min
        ClaimArea a = new ClaimArea(new Vec3i(5, 0, 1), new Vec3i(2, 3, 4), (short)2, (short)7);
        assertEquals(new Vec3i(2, 0, 1), a.getMin());
        assertEquals(new Vec3i(5, 3, 4), a.getMax());
        // The area is sizeX times sizeZ, (5 - 2) * (4 - 1) = 9; the y span plays no part.
        assertEquals(9, a.getArea());

        // x and z only, bounds inclusive, points floored
        assertTrue(a.contains(new Vec3i(2, 99, 4)));
        assertFalse(a.contains(new Vec3i(6, 0, 2)));
        assertFalse(a.contains(new Vec3i(3, 0, 0)));
        // 5.9 floors to 5, which is the inclusive max x, so the point is inside; 1.99 below floors
        // to 1, under min x 2.
        assertTrue(a.contains(new Vec3d(5.9, -4, 1.0)));
        assertFalse(a.contains(new Vec3d(1.99, 0, 2)));

        // Touching only at the shared corner (5, 4) still counts as an intersection because both
        // bounds are inclusive.
        assertTrue(a.intersects(area(5, 4, 9, 9)));
        assertTrue(a.intersects(area(0, 0, 10, 10)));
        // x starting at 6 is one past max x 5, and the next case starts z at 5, one past max z 4.
        assertFalse(a.intersects(area(6, 1, 9, 4)));
        assertFalse(a.intersects(area(2, 5, 5, 9)));
        // A null area gives false rather than an exception.
        assertFalse(a.intersects(null));

        // The max corner dragged past the min one: bounds re-sorted, y, depth and height kept
        ClaimArea moved = a.moveCorner(new Vec3i(5, 0, 4), new Vec3i(0, 50, 10));
        // The old max corner (5, 4) goes to x 0, z 10: x spans 0 to the old min's 2 and z spans 1
        // to 10, so sizeX is 2 and sizeZ 10 - 1 = 9; the new corner's y of 50 is not used.
        assertEquals(new Vec3i(0, 0, 1), moved.getMin());
        assertEquals(new Vec3i(2, 3, 10), moved.getMax());
        assertEquals(2, moved.getSizeX());
        assertEquals(9, moved.getSizeZ());
        assertEquals(2, moved.getDepth());
        assertEquals(7, moved.getHeight());
    }

    @Test
    public void volumesPackToHundredths() {
        // Sizes keep hundredths: 0.254 becomes 0.25, and 655.35 is still accepted while 655.36 is
        // rejected.
        ObjectVolume v = new ObjectVolume(new Vec3d(1.5, 0.254, 655.35));
        assertEquals(new Vec3d(1.5, 0.25, 655.35), v.getSize());
        assertEquals(new ObjectVolume(new Vec3d(400, 0, 1)).getSize(), new Vec3d(400, 0, 1));
        // 1.4999, 0.249 and 655.351 all round to the same hundredths as v, so the two are equal;
        // 0.26 differs.
        assertEquals(v, new ObjectVolume(new Vec3d(1.4999, 0.249, 655.351)));
        assertNotEquals(v, new ObjectVolume(new Vec3d(1.5, 0.26, 655.35)));
        // Negative sizes and offsets throw UnsupportedOperationException, unlike the too-large
        // case.
        assertThrows(UnsupportedOperationException.class, () -> new ObjectVolume(new Vec3d(1, -0.5, 1)));
        assertThrows(IllegalArgumentException.class, () -> new ObjectVolume(new Vec3d(655.36, 1, 1)));

        ContainerVolume c = new ContainerVolume(new Vec3d(2, 1, 0.5), new Vec3d(0.25, 0, 300));
        assertEquals(new Vec3d(2, 1, 0.5), c.getSize());
        assertEquals(new Vec3d(0.25, 0, 300), c.getOffset());
        // An offset of 0.001 rounds to 0, so it compares equal.
        assertEquals(c, new ContainerVolume(new Vec3d(2, 1, 0.5), new Vec3d(0.25, 0.001, 300)));
        assertNotEquals(c, new ContainerVolume(new Vec3d(2, 1, 0.5), new Vec3d(0.25, 0, 301)));
        assertNotEquals(c, new ContainerVolume(new Vec3d(2, 1, 0.6), new Vec3d(0.25, 0, 300)));
        assertThrows(UnsupportedOperationException.class, () -> new ContainerVolume(new Vec3d(1, 1, 1), new Vec3d(-1, 0, 0)));
    }

    @Test
    public void containedInEquality() {
        EntityId box = new EntityId(7), root = new EntityId(3);
        ContainedIn a = new ContainedIn(root, box, 1, 200);
        // A y of 200 reads back as 200 - 256 = -56, and a component built directly with -56 is
        // equal and hashes alike.
        assertEquals(-56, a.getY());
        assertEquals(a, new ContainedIn(root, box, 1, -56));
        assertEquals(a.hashCode(), new ContainedIn(root, box, 1, -56).hashCode());
        // Another slot of the same box is the same container but not an equal component
        ContainedIn b = new ContainedIn(root, box, 2, 0);
        assertTrue(a.sameContainer(b));
        assertNotEquals(a, b);
        // Swapping the first argument makes it a different container, so sameContainer compares
        // that field as well as the box.
        assertFalse(a.sameContainer(new ContainedIn(box, box, 1, 200)));
        assertNotEquals(a, new ContainedIn(root, root, 1, 200));
        // Equality holds with a null first argument rather than throwing.
        assertEquals(new ContainedIn(null, box, 0, 0), new ContainedIn(null, box, 0, 0));
    }
}
