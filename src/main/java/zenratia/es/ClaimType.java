package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The kind of a claim: a small type code and an optional display name.
 *  Standard claims use the game's built-in rules for their type; a null
 *  name means the type's default name is used.
 */
public class ClaimType implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(ClaimType.class);

    /**
     * Held as a byte, so type codes range from -128 to 127.
     */
    private byte type;
    private String name;
    private boolean standard;

    /**
     *  For serialization only.
     */
    private ClaimType() {
    }

    /**
     * Nothing is checked. A null name selects the type's default name.
     */
    public ClaimType( byte type, String name, boolean standard ) {
        this.type = type;
        this.name = name;
        this.standard = standard;
    }

    /**
     * Shortcut for a claim that follows the built-in rules for its type. The name may be null, as
     * for the constructor.
     */
    public static ClaimType createStandard( byte type, String name ) {
        return new ClaimType(type, name, true);
    }

    public byte getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public boolean isStandard() {
        return standard;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("type", type)
                .add("name", name)
                .add("standard", standard)
                .toString();
    }
}
