// Stand-in for ext.mphys ShapeFactoryRegistry: picks the factory registered for a ShapeInfo
// (same shape and scale, else same shape), else the default factory.
package com.simsilica.ext.mphys;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShapeFactoryRegistry<S> implements ShapeFactory<S> {

    private final Map<ShapeInfo, ShapeFactory<S>> factories = new LinkedHashMap<>();
    private ShapeFactory<S> defaultFactory;

    public void registerFactory( ShapeInfo key, ShapeFactory<S> factory ) {
        factories.put(key, factory);
    }

    public void setDefaultFactory( ShapeFactory<S> factory ) {
        this.defaultFactory = factory;
    }

    public ShapeFactory<S> getDefaultFactory() {
        return defaultFactory;
    }

    public ShapeFactory<S> getFactory( ShapeInfo info ) {
        ShapeFactory<S> result = factories.get(info);
        if( result == null ) {
            for( Map.Entry<ShapeInfo, ShapeFactory<S>> e : factories.entrySet() ) {
                if( e.getKey().getShapeId() == info.getShapeId() ) {
                    return e.getValue();
                }
            }
        }
        return result != null ? result : defaultFactory;
    }

    @Override
    public S createShape( ShapeInfo info, Mass mass ) {
        ShapeFactory<S> factory = getFactory(info);
        if( factory == null ) {
            throw new IllegalArgumentException("No shape factory for:" + info);
        }
        return factory.createShape(info, mass);
    }
}
