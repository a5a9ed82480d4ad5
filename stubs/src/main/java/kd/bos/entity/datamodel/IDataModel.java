// Stand-in for the host platform: the data model of a form, one data object of the form's entity type.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();
}
