/*
 * Records three timed frames into a PathBuffer and plays them back with a PathPlayer, checking
 * position and yaw at chosen times. The first update after creation or after restart anchors
 * playback at the buffer's first frame. Later times interpolate between frames, and times past the
 * end hold the last frame.
 */
package zenratia.sim;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class PathPlayerTest {

    /**
     * Compares the position in the XZ plane and the yaw angle, both to within 1e-9.
     */
    private static void assertAt( PathPlayer p, double x, double z, double yaw ) {
        assertEquals(0, p.getPosition().distance(new Vec3d(x, 0, z)), 1e-9, "" + p.getPosition());
        assertEquals(yaw, p.getRotation().toAngles(null)[1], 1e-9);
    }

    @Test
    public void playsBackInterpolatedThenHoldsTheLastFrame() {
        PathBuffer buffer = new PathBuffer();
        Vec3d pos = new Vec3d();
        Quatd rot = new Quatd();
        buffer.addFrame(1000, pos, rot);
        // The buffer keeps copies, so the recorded body may move on
        buffer.addFrame(1100, pos.set(10, 0, 0), rot.fromAngles(0, Math.PI / 2, 0));
        buffer.addFrame(1300, pos.set(10, 0, 20), rot);
        assertEquals(300, buffer.getDuration());

        PathPlayer player = new PathPlayer(buffer);
        // The first update fixes time 5000 as the buffer's start at frame time 1000.
        player.update(5000);
        assertAt(player, 0, 0, 0);
        // 5050 is 50 in, half of the first leg of 100, so x is 5 and yaw is PI/4.
        player.update(5050);
        assertAt(player, 5, 0, Math.PI / 4);
        // 250 in is 150 into the second leg of 200, three quarters of it, so z is 15 and yaw is
        // already PI/2.
        player.update(5250);
        assertAt(player, 10, 15, Math.PI / 2);
        // Past the duration of 300, the last frame holds.
        player.update(9000);
        assertAt(player, 10, 20, Math.PI / 2);

        player.restart();
        // After restart, 20 is the new start; 95 is then 75 into the first leg, so x is 7.5 and
        // yaw is 3PI/8.
        player.update(20);
        player.update(95);
        assertAt(player, 7.5, 0, Math.PI * 3 / 8);
    }
}
