// Stand-in for the host platform: a base data (reference) property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private DynamicObjectType complexType;
    private IDataEntityProperty refIdProp;
    private String refIdPropName;

    public BasedataProp(String name, String baseEntityId, LocaleString displayName) {
        super(name, "basedata", displayName);
        this.baseEntityId = baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public void setRefIdProp(IDataEntityProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }
}
