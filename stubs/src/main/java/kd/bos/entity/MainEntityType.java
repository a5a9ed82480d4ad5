// Stand-in for the host platform: the type of an entity, form model or bill, with display name and operations.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType implements Cloneable {
    private final LocaleString displayName;
    private final Map<String, String> operations;

    public MainEntityType(String name, LocaleString displayName, Map<String, String> operations) {
        super(name);
        this.displayName = displayName;
        this.operations = operations;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /** Operation key to display name. */
    public Map<String, String> getOperations() {
        return operations;
    }

    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty prop : getProperties()) {
            fields.put(prop.getName(), prop);
        }
        return fields;
    }

    /**
     * The field list is ignored in this stub and the whole type itself is returned, unlike the
     * platform, which builds a type holding only the listed fields.
     */
    public EntityType getSubEntityType(List<String> fields) {
        return this;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    protected DynamicObjectType copyShell() {
        return new MainEntityType(getName(), displayName, operations);
    }
}
