/*
 * ES component naming the blueprint an entity instances, the realm entity it sits in, and its
 * integer offset, stamped with a last-modified time in milliseconds. Instances are not changed in
 * place: each change method builds a new one through the three-argument constructor. That
 * constructor stamps the current time, so every change also refreshes lastModified.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;
import com.simsilica.es.StringType;
import com.simsilica.mathd.Vec3i;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Identifies an entity as a blueprint instance.
 *  In other words, this knows the parent realm,
 *  the blueprint name, and the offset from 0,0,0
 *  in the realm that the blueprint origin currently
 *  sits.
 *
 */
public class BlueprintInfo implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(BlueprintInfo.class);

    private EntityId parent;
    /**
     * Declares a maximum length of 40 for the persisted name.
     */
    @StringType(maxLength = 40)
    private String name;
    private Vec3i offset;
    private long lastModified;

    public BlueprintInfo() {
    }

    public BlueprintInfo( EntityId parent, String name, Vec3i offset ) {
        this(parent, name, offset, System.currentTimeMillis());
    }

    public BlueprintInfo( EntityId parent, String name, Vec3i offset, long lastModified ) {
        this.parent = parent;
        this.name = name;
        // The offset is cloned so later edits to the caller's vector do not alter this component,
        // but getOffset returns the internal copy itself.
        this.offset = offset.clone();
        this.lastModified = lastModified;
    }

    public BlueprintInfo changeOffset( Vec3i offset ) {
        return new BlueprintInfo(parent, name, offset);
    }

    public BlueprintInfo changeName( String name ) {
        return new BlueprintInfo(parent, name, offset);
    }

    public BlueprintInfo changeParent( EntityId parent ) {
        return new BlueprintInfo(parent, name, offset);
    }

    /**
     * Keeps all other fields and only takes a fresh timestamp from the current clock.
     */
    public BlueprintInfo changeLastModified() {
        return new BlueprintInfo(parent, name, offset);
    }

    /**
     *  Returns the entity ID of the realm entity that this
     *  blueprint is instanced into.
     */
    public EntityId getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public Vec3i getOffset() {
        return offset;
    }

    public long getLastModified() {
        return lastModified;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) return true;
        if( o == null || o.getClass() != getClass() ) return false;
        BlueprintInfo other = (BlueprintInfo)o;
        if( !Objects.equals(this.parent, other.parent) ) return false;
        if( !Objects.equals(this.name, other.name) ) return false;
        if( !Objects.equals(this.offset, other.offset) ) return false;
        // lastModified is part of equality, so two instances with the same parent, name and offset
        // made in different milliseconds are not equal.
        if( other.lastModified != this.lastModified ) return false;
        return true;
    }
 
    @Override   
    public int hashCode() {
        return Objects.hash(parent, name, offset, lastModified);
    }
 
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("parent", parent)
                .add("name", name)
                .add("offset", offset)
                .add("lastModified", lastModified)
                .toString();
    }
}
