// Stand-in for the host platform: a multi-select base data property; its rows hold fbasedataid and fbasedataid_id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    public MulBasedataProp(String name, String baseEntityId, LocaleString displayName) {
        super(name, "mulbasedata", displayName);
        this.baseEntityId = baseEntityId;
        itemType = new DynamicObjectType(name);
        itemType.addProperty(new BasedataProp("fbasedataid", baseEntityId, displayName));
        itemType.addProperty(new DynamicProperty("fbasedataid_id", "long", displayName));
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
