// Stand-in for ext.mphys CompositeShapeFactory: asks its delegates in order and returns the
// first shape made.
package com.simsilica.ext.mphys;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CompositeShapeFactory<S> implements ShapeFactory<S> {

    private final List<ShapeFactory<S>> delegates = new CopyOnWriteArrayList<>();

    public void addDelegate( ShapeFactory<S> factory ) {
        delegates.add(factory);
    }

    @Override
    public S createShape( ShapeInfo info, Mass mass ) {
        for( ShapeFactory<S> f : delegates ) {
            S result = f.createShape(info, mass);
            if( result != null ) {
                return result;
            }
        }
        return null;
    }
}
