// Stand-in for the host platform: a field of an entity type (kind: text, long, int, decimal, date, boolean, basedata, mulbasedata, entry).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Cloneable {
    private final String name;
    private final String kind;
    private LocaleString displayName;
    protected String baseEntityId;
    protected DynamicObjectType itemType;

    public DynamicProperty(String name, String kind, LocaleString displayName) {
        this.name = name;
        this.kind = kind;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The referenced entity of a base data property, null for other kinds. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The row type of an entry or of a multi-select base data property. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public DynamicProperty copy() {
        try {
            DynamicProperty copy = (DynamicProperty) super.clone();
            if (itemType != null) {
                copy.itemType = itemType.copy();
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
