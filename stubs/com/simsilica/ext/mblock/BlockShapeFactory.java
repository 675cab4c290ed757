// Stand-in for ext.mblock BlockShapeFactory: turns the CellArray that one of its delegates
// finds for the shape name into an MBlockShape (one part, cells scaled by the ShapeInfo scale).
package com.simsilica.ext.mblock;

import com.simsilica.es.EntityData;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mblock.phys.Part;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class BlockShapeFactory implements ShapeFactory<MBlockShape> {

    private final EntityData ed;
    private final List<Function<String, CellArray>> delegates = new CopyOnWriteArrayList<>();

    public BlockShapeFactory( EntityData ed ) {
        this.ed = ed;
    }

    public void addDelegate( Function<String, CellArray> delegate ) {
        delegates.add(delegate);
    }

    @Override
    public MBlockShape createShape( ShapeInfo info, Mass mass ) {
        String name = info.getShapeName(ed);
        for( Function<String, CellArray> f : delegates ) {
            CellArray cells = f.apply(name);
            if( cells != null ) {
                return new MBlockShape(Part.fromCells(name, cells, info.getScale()));
            }
        }
        return null;
    }
}
