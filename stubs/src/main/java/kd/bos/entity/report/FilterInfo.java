// Stand-in for the host platform: the filter of a report query: values by key and page QFilters; base data values read as their pk.
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final List<FilterItemInfo> items = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();

    public void addFilterItem(String key, Object value) {
        FilterItemInfo item = getFilterItem(key);
        if (item != null) {
            item.setValue(value);
        } else {
            items.add(new FilterItemInfo(key, value));
        }
    }

    public FilterItemInfo getFilterItem(String key) {
        for (FilterItemInfo item : items) {
            if (item.getPropName().equals(key)) {
                return item;
            }
        }
        return null;
    }

    public List<FilterItemInfo> getFilterItems() {
        return items;
    }

    public Object getValue(String key) {
        FilterItemInfo item = getFilterItem(key);
        return item == null ? null : item.getValue();
    }

    public String getString(String key) {
        Object value = getValue(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public Long getLong(String key) {
        String value = getString(key);
        return value == null || value.isEmpty() ? null : Long.valueOf(value);
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = getValue(key);
        return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String key) {
        Object value = getValue(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** A single base data value reads as a collection of one. */
    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object value = getValue(key);
        if (value == null || value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection collection = new DynamicObjectCollection();
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(one -> collection.add((DynamicObject) one));
        } else {
            collection.add((DynamicObject) value);
        }
        return collection;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** The common filter grid's conditions for an entity (none are set here). */
    public QFilter getCommFilter(String entity) {
        // Always null in this stub, so callers get no condition from the common filter grid,
        // whereas the platform's filter builds one from the grid's entries.
        return null;
    }
}
