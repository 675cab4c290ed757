/*
 * Assembles the physics shape factory registry in server and client variants that differ only in
 * where cell arrays come from. The server reads world storage, while the client asks its game
 * session. The sphere shape is registered on its own, and a composite chain is set as the default
 * factory, holding a rig factory followed by a block factory.
 */
package zenratia.shape;

import com.simsilica.es.EntityData;
import com.simsilica.ext.mblock.BlockShapeFactory;
import com.simsilica.ext.mblock.CellArrayFunctions;
import com.simsilica.ext.mblock.SphereFactory;
import com.simsilica.ext.mphys.CompositeShapeFactory;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.ext.mphys.ShapeFactoryRegistry;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.phys.MBlockShape;

import java.util.function.Function;

import zenratia.net.GameSession;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Builds a ShapeFactoryRegistry for the known shapes in the system.
 *
 */
public class ShapeRegistryBuilder {

    static Logger log = LoggerFactory.getLogger(ShapeRegistryBuilder.class);

    public static ShapeFactoryRegistry<MBlockShape> serverRegistry( WorldManager worldManager ) {
        return createRegistry(worldManager.getEntityData(), worldManager.getCellArrayStorage());
    }

    public static ShapeFactoryRegistry<MBlockShape> clientRegistry( EntityData ed, final GameSession session ) {
        // Each lookup is passed to the session when it is called, not when the registry is built.
        return createRegistry(ed, new Function<CellArrayId,CellArray>() {
                @Override
                public CellArray apply( CellArrayId id ) {
                    return session.getCellArray(id);
                }
            });
    }

    /**
     * Both builders funnel here, and storage is handed only to the block factory's storage source.
     */
    public static ShapeFactoryRegistry<MBlockShape> createRegistry( EntityData ed, Function<CellArrayId,CellArray> storage ) {
        ShapeFactoryRegistry<MBlockShape> shapeFactory = new ShapeFactoryRegistry<MBlockShape>();
        shapeFactory.registerFactory(ShapeInfo.create("sphere", 1.0, ed), new SphereFactory());

        // We'll make the default always a composite for now
        CompositeShapeFactory<MBlockShape> chain = new CompositeShapeFactory<MBlockShape>();

        shapeFactory.setDefaultFactory(chain);

        // First gets a chance to handle it
        chain.addDelegate(new RigShapeFactory(ed));

        // The block factory is the chain's second delegate and has its own sources: the bundled
        // block resources first, then the supplied cell-array storage.
        BlockShapeFactory blockFactory = new BlockShapeFactory(ed);
        chain.addDelegate(blockFactory);
        blockFactory.addDelegate(CellArrayFunctions.blocksResource());
        blockFactory.addDelegate(CellArrayFunctions.cellArrayStorage(storage));

        return shapeFactory;
    }

}
