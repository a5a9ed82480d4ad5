// Stand-in for the host platform: one changeable row handed to a group reducer.
package kd.bos.algox;

import java.math.BigDecimal;

import kd.bos.algo.Row;

public class RowX {
    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(int index) {
        return values[index] == null ? null : values[index].toString();
    }

    public Long getLong(int index) {
        return values[index] == null ? null : ((Number) values[index]).longValue();
    }

    public Integer getInteger(int index) {
        return values[index] == null ? null : ((Number) values[index]).intValue();
    }

    public BigDecimal getBigDecimal(int index) {
        return Row.toDecimal(values[index]);
    }

    public void set(int index, Object value) {
        values[index] = value;
    }
}
