// Stand-in for crig CharacterRig: a RigShape for one character, a "body" box part inside a
// "rig" Group (so attached parts can be added) plus the rig type's named attachment points,
// all scaled.  The origin is between the feet.
package com.simsilica.crig;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.Group;
import com.simsilica.mblock.phys.Part;

import java.util.Map;

public class CharacterRig extends RigShape {

    public CharacterRig( RigType type, double scale ) {
        super(new Group("rig"), type);
        Vec3d s = type.getSize().mult(scale);
        ((Group)getPart()).addChild(new Part("body", new Vec3d(-s.x / 2, 0, -s.z / 2), new Vec3d(s.x / 2, s.y, s.z / 2)));
        for( Map.Entry<String, RigType.PointDef> e : type.getPoints().entrySet() ) {
            RigType.PointDef def = e.getValue();
            points.put(e.getKey(), new AttachmentPoint(e.getKey(), def.position.mult(scale), def.rotation, def.swing * scale));
        }
    }

    /** Returns the named attachment point or null. */
    public AttachmentPoint getAttachmentPoint( String name ) {
        return points.get(name);
    }
}
