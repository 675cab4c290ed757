/*
 * Holds one blueprint record as public fields: its entity id, two names, a scale, a cell offset, a
 * carved flag and its cell array. The array is transient, so serializers that honor that modifier
 * leave it out. When saving, GameSessionClientService encodes the array to bytes and sends them
 * alongside the record.
 */
package zenratia.net;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlueprintData {
    static Logger log = LoggerFactory.getLogger(BlueprintData.class);

    public EntityId blueprintId;
    public String name;
    public String objectName;
    
    public double scale;
    public Vec3i offset;
    public boolean carved;

    public transient CellArray array;
 
    /**
     * Leaves every field at its default value: null references, zero scale and carved set to
     * false.
     */
    public BlueprintData() {
    }
 
    public BlueprintData( EntityId blueprintId, String name, String objectName, double scale, Vec3i offset, CellArray array, boolean carved ) {
        this.blueprintId = blueprintId;
        this.name = name;
        this.objectName = objectName;
        this.scale = scale;
        this.offset = offset;
        this.array = array;
        this.carved = carved;
    }
     
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("blueprintId", blueprintId)
                .add("name", name)
                .add("objectName", objectName)
                .add("scale", scale)
                .add("offset", offset)
                .add("carved", carved)
                .add("array", array)
                .toString();
    }   
}
