/*
 * ES component that ties an entity to a parent entity with an offset and rotation, plus an
 * optional attachment point stored as a string-table id. The create factories turn an attachment
 * name into that id through the EntityData string table, adding the name if absent.
 * getAttachmentName and toString(EntityData) turn the id back into a name, and -1 marks no
 * attachment point. equals and hashCode cover all four fields.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.Objects;

/**
 *  Indicates that the object is attached to another
 *  entity at some location that can be non-zero.
 *  The attachmentId is optional and can be used
 *  to lookup a specific bone or attachment point
 *  from a model that already knows about attachments.
 *  (Like, for example, placing a flame on the fire
 *  logs in a firepit instead of sort of near the
 *  firepit.)
 *
 */
public class AttachedTo implements EntityComponent, PersistentComponent {

    private EntityId parent;
    private Vec3d offset;
    private Quatd rotation;
    /**
     * -1 means no attachment point; getAttachmentName returns null for it without consulting the
     * string table.
     */
    private int attachmentId;

    public AttachedTo() {
    }

    /**
     * Uses a fresh zero offset and a default Quatd for callers that position purely by attachment
     * point.
     */
    public AttachedTo( EntityId parent, int attachmentId ) {
        this( parent, new Vec3d(), new Quatd(), attachmentId );
    }

    public AttachedTo( EntityId parent, Vec3d offset, Quatd rotation ) {
        this( parent, offset, rotation, -1 );
    }

    public AttachedTo( EntityId parent, Vec3d offset, Quatd rotation, int attachmentId ) {
        this.parent = parent;
        // The offset and rotation are kept as the very objects passed in, with no copy, so
        // changing them afterward also changes this component and its hash.
        this.offset = offset;
        this.rotation = rotation;
        this.attachmentId = attachmentId;
    }

    public static AttachedTo create( EntityId parent, String attachmentName, EntityData ed ) {
        return create( parent, attachmentName, new Vec3d(), new Quatd(), ed );
    }

    public static AttachedTo create( EntityId parent, String attachmentName, Vec3d offset, Quatd rotation, EntityData ed ) {
        // Looks the name up first without creating it, and asks again with create set only when
        // the result is negative, so a name already in the table reuses its id.
        int id = ed.getStrings().getStringId(attachmentName, false);
        if( id < 0 ) {
            id = ed.getStrings().getStringId(attachmentName, true);
        }
        AttachedTo result = new AttachedTo(parent, offset, rotation, id);
        return result;
    }

    public EntityId getParent() {
        return parent;
    }

    public int getAttachmentId() {
        return attachmentId;
    }

    public String getAttachmentName( EntityData ed ) {
        if( attachmentId == -1 ) {
            return null;
        }
        return ed.getStrings().getString(attachmentId);
    }

    public Vec3d getOffset() {
        return offset;
    }

    public Quatd getRotation() {
        return rotation;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) return true;
        if( o == null || o.getClass() != getClass() ) return false;
        AttachedTo other = (AttachedTo)o;
        if( !Objects.equals(this.parent, other.parent) ) return false;
        if( !Objects.equals(this.offset, other.offset) ) return false;
        if( !Objects.equals(this.rotation, other.rotation) ) return false;
        if( other.attachmentId != this.attachmentId ) return false;
        return true;
    }
 
    @Override   
    public int hashCode() {
        return Objects.hash(parent, offset, rotation, attachmentId);
    }
 
    @Override
    public String toString() {
        return toString(null);
    }
    
    public String toString( EntityData ed ) {
        // Without EntityData the raw number is shown, for example "3" or "-1"; with it the name is
        // resolved, or null for -1.
        String s = (ed == null ? String.valueOf(attachmentId) : getAttachmentName(ed));

        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("parent", parent)
                .add("offset", offset)
                .add("rotation", rotation)
                .add("attachmentId", s)
                .toString();
    }
}
