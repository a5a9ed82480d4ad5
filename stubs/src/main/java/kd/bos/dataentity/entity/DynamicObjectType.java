// Stand-in for the host platform: a named list of properties that data objects are read through.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObjectType {
    private final String name;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void addProperty(DynamicProperty property) {
        properties.add(property);
    }

    /** A copy whose properties can be changed without touching this type. */
    public DynamicObjectType copy() {
        DynamicObjectType copy = copyShell();
        copy.properties = new DataEntityPropertyCollection();
        for (IDataEntityProperty prop : properties) {
            copy.properties.add(((DynamicProperty) prop).copy());
        }
        return copy;
    }

    protected DynamicObjectType copyShell() {
        return new DynamicObjectType(name);
    }
}
