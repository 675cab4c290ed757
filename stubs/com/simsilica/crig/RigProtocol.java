// Stand-in for crig RigProtocol: reads a rig type from a ".rt" class path resource.  The
// stand-in format is plain text, one entry a line ('#' starts a comment):
//   rig <name>
//   size <width> <height> <depth>
//   point <name> <x> <y> <z> <xAngle> <yAngle> <zAngle> <swing>   (angles in degrees)
//   action <name> <cycles per second at speed 1> <swing weight>
package com.simsilica.crig;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class RigProtocol {

    private RigProtocol() {
    }

    public static RigType loadRigType( String resource ) throws IOException {
        InputStream in = RigProtocol.class.getResourceAsStream(resource);
        if( in == null ) {
            throw new IOException("Rig resource not found:" + resource);
        }
        try( BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)) ) {
            return read(r, resource);
        }
    }

    public static RigType read( BufferedReader r, String source ) throws IOException {
        RigType result = new RigType(source, new Vec3d(0.5, 1.8, 0.3));
        String line;
        int lineNo = 0;
        while( (line = r.readLine()) != null ) {
            lineNo++;
            int hash = line.indexOf('#');
            String[] t = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
            if( t[0].isEmpty() ) {
                continue;
            }
            try {
                switch( t[0] ) {
                    case "rig":
                        result.setName(t[1]);
                        break;
                    case "size":
                        result.setSize(vec(t, 1));
                        break;
                    case "point":
                        Vec3d a = vec(t, 5);
                        Quatd rot = new Quatd().fromAngles(Math.toRadians(a.x), Math.toRadians(a.y), Math.toRadians(a.z));
                        result.addPoint(t[1], new RigType.PointDef(vec(t, 2), rot, Double.parseDouble(t[8])));
                        break;
                    case "action":
                        result.addAction(t[1], Double.parseDouble(t[2]), Double.parseDouble(t[3]));
                        break;
                    default:
                        throw new IOException("Unknown entry:" + t[0]);
                }
            } catch( RuntimeException e ) {
                throw new IOException("Bad rig line " + lineNo + " in " + source + ":" + line, e);
            }
        }
        return result;
    }

    private static Vec3d vec( String[] t, int i ) {
        return new Vec3d(Double.parseDouble(t[i]), Double.parseDouble(t[i + 1]), Double.parseDouble(t[i + 2]));
    }
}
