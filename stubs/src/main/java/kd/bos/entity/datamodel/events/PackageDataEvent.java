// Stand-in for the host platform: one report cell being formatted; the source is its column.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private Object formatValue;
    private boolean formatted;

    public PackageDataEvent(Object column, DynamicObject rowData) {
        super(column);
        this.rowData = rowData;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
        this.formatted = true;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public boolean isFormatted() {
        return formatted;
    }
}
