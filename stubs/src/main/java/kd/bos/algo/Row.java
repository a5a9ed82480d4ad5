// Stand-in for the host platform: one row of a data set, read by column name or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        int index = meta.getFieldIndex(name);
        return index < 0 ? null : values[index];
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : ((Number) value).longValue();
    }

    public Integer getInteger(String name) {
        Object value = get(name);
        return value == null ? null : ((Number) value).intValue();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }
}
