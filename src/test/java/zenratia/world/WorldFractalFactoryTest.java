/*
 * Checks sineWaves(3) elevations at points that show its pattern and period, that ecology is zero
 * above the snow line and in deep water and otherwise stays between 0 and 1, and that the fractal
 * hash depends on the parameter.
 */
package zenratia.world;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class WorldFractalFactoryTest {

    @Test
    public void sineWavesElevationsFollowTheirPattern() {
        WorldFractal f = WorldFractalFactory.sineWaves(3);
        // (sin(x*pi/256) * sin(z*pi/256))^3, peaks times 512 and valleys times 128
        assertEquals(512, f.getElevation(128, 128), 1e-9);
        // Shifting x by 512 and z by -1024 gives the same peak.
        assertEquals(512, f.getElevation(128 + 512, 128 - 1024), 1e-9);
        assertEquals(-128, f.getElevation(384, 128), 1e-9);
        // At 64,64 each sine is sqrt(0.5); the product 0.5 cubed is 0.125, and 0.125 * 512 = 64.
        assertEquals(64, f.getElevation(64, 64), 1e-9);
        // At -64,64 the product is -0.5; cubed it is -0.125, and -0.125 * 128 = -16.
        assertEquals(-16, f.getElevation(-64, 64), 1e-9);
        assertEquals(0, f.getElevation(0, 200), 1e-9);
        assertEquals(f.getElevation(100, 37), f.getEstimatedElevation(100, 37));
        assertEquals(0, f.getWaterLevel(100, 5, 37));

        // Nothing grows above the snow line or in deep water; elsewhere ecology is within 0..1
        assertEquals(0, f.getEcology(100, 501, 37));
        assertEquals(0, f.getEcology(100, -101, 37));
        for( int x = 0; x < 2000; x += 97 ) {
            double e = f.getEcology(x, 10, x / 3);
            double t = f.getTemperature(x * 50, 10, x * 20);
            assertTrue(e >= 0 && e <= 1 && t >= 0 && t <= 1, e + " " + t);
        }
        // Equal parameters give equal hashes, and parameters 3 and 4 give different ones.
        assertEquals(f.getFractalHash(), WorldFractalFactory.sineWaves(3).getFractalHash());
        assertNotEquals(f.getFractalHash(), WorldFractalFactory.sineWaves(4).getFractalHash());
    }
}
