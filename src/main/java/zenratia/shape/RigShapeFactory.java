package zenratia.shape;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.simsilica.crig.RigProtocol;
import com.simsilica.crig.RigType;
import com.simsilica.es.EntityData;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mblock.phys.MBlockShape;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Handles loading rig collision shapes.  This will attempt
 *  to load a .rt file based on the name entity component.  If there is a mapping
 *  that is needed then it should happen before this shape factory tries to load
 *  the rig model.
 *
 */
public class RigShapeFactory implements ShapeFactory<MBlockShape> {

    static Logger log = LoggerFactory.getLogger(RigShapeFactory.class);

    private EntityData ed;

    private LoadingCache<String, RigType> rigTypes;

    /**
     *  Creates the rig shape factory, caching the rig types that are
     *  loaded through RigProtocol.
     */
    public RigShapeFactory( EntityData ed ) {
        this.ed = ed;

        this.rigTypes = CacheBuilder.newBuilder()
                .maximumSize(100)
                .build(new CacheLoader<String, RigType>() {
                    @Override
                    public RigType load(String key) {
                        return loadRigType(key);
                    }
                });
    }

    @Override
    public MBlockShape createShape( ShapeInfo info, Mass mass ) {
        log.info("createShape(" + info.toString(ed) + ", " + mass + ")");

        String name = info.getShapeName(ed);
        // Names not ending in .rig return null so that the later delegates in the composite chain
        // can handle the shape.
        if( !name.endsWith(".rig") ) {
            return null;
        }

        // Each rig type is loaded once and kept, for up to 100 names. A load that throws is not
        // cached and is retried on the next call, and it surfaces here as an unchecked exception.
        RigType rigType = rigTypes.getUnchecked(name);
        if( rigType == null ) {
            throw new RuntimeException("Rig not found:" + name);
        }

        // Each time we create a shape, we create a new instance of it.
        MBlockShape result = rigType.createShape(info, mass);
        return result;
    }

    /**
     *  Hook for subclasses to be able to map a non .rig entity name to
     *  a .rt file name.
     */
    protected String rigNameToType( String name ) {
        // The full shape name is kept, so "tree.rig" maps to "/rigs/tree.rig.rt".
        return "/rigs/" + name + ".rt";
    }

    protected RigType loadRigType( String name ) {
        String rtName = rigNameToType(name);
        try {
            log.info("Loading rig type:" + rtName);
            return RigProtocol.loadRigType(rtName);
        } catch( Exception e ) {
            // Load failures are rethrown unchecked with the resolved path so that the cache loader
            // can pass them on.
            throw new RuntimeException("Error loading rig type:" + rtName, e);
        }
    }
}
