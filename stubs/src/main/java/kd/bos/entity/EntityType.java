// Stand-in for the host platform: an entity type.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }
}
