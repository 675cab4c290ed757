// Stand-in for ext.mphys ShapeFactory: makes the physics shape for a ShapeInfo; null means
// the factory does not handle that shape.
package com.simsilica.ext.mphys;

public interface ShapeFactory<S> {

    public S createShape( ShapeInfo info, Mass mass );
}
