// Stand-in for ext.mblock SphereFactory: a sphere shape whose diameter is the ShapeInfo scale.
package com.simsilica.ext.mblock;

import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mblock.phys.Part;

public class SphereFactory implements ShapeFactory<MBlockShape> {

    @Override
    public MBlockShape createShape( ShapeInfo info, Mass mass ) {
        return new MBlockShape(Part.sphere("sphere", info.getScale() * 0.5));
    }
}
