// Stand-in for the host platform: an in-memory data set (rows over a RowMeta) with the operations the reports use.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row> {
    private final RowMeta meta;
    private final List<Object[]> rows;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = new ArrayList<>(rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public DataSet copy() {
        List<Object[]> copy = new ArrayList<>();
        rows.forEach(row -> copy.add(row.clone()));
        return new DataSet(meta, copy);
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(row -> new Row(meta, row)).iterator();
    }

    /** The rows of the others follow these rows, column by column position. */
    public DataSet union(DataSet... others) {
        List<Object[]> all = new ArrayList<>(rows);
        for (DataSet other : others) {
            all.addAll(other.rows);
        }
        return new DataSet(meta, all);
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys);
    }

    /** "expression [as] alias, ..." evaluated on each row. */
    public DataSet select(String selectFields) {
        List<String[]> columns = Expr.splitSelect(selectFields);
        Field[] fields = new Field[columns.size()];
        Expr[] exprs = new Expr[columns.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(columns.get(i)[1]);
            exprs[i] = Expr.parse(columns.get(i)[0]);
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = exprs[i].eval(name -> value(row, name));
            }
            result.add(values);
        }
        return new DataSet(new RowMeta(fields), result);
    }

    public DataSet addField(String expression, String alias) {
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.getFields().length + 1);
        fields[fields.length - 1] = new Field(alias);
        Expr expr = Expr.parse(expression);
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] values = Arrays.copyOf(row, fields.length);
            values[fields.length - 1] = expr.eval(name -> value(row, name));
            result.add(values);
        }
        return new DataSet(new RowMeta(fields), result);
    }

    public DataSet filter(String expression) {
        Expr expr = Expr.parse(expression);
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rows) {
            if (Boolean.TRUE.equals(expr.eval(name -> value(row, name)))) {
                result.add(row);
            }
        }
        return new DataSet(meta, result);
    }

    /** "field" or "field desc", the first the strongest; the sort is stable and puts nulls first. */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String spec : fields) {
            String[] parts = spec.trim().split("\\s+");
            int index = meta.getFieldIndex(parts[0]);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> one = (a, b) -> compare(a[index], b[index]);
            order = order.thenComparing(desc ? one.reversed() : one);
        }
        List<Object[]> sorted = new ArrayList<>(rows);
        sorted.sort(order);
        return new DataSet(meta, sorted);
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return Integer.signum(QFilter.order(a, b));
    }

    private Object value(Object[] row, String name) {
        int index = meta.getFieldIndex(name);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + name);
        }
        return row[index];
    }

    /**
     * Empty in this stub, so nothing is released, whereas the platform's data set frees its
     * resources on close.
     */
    public void close() {
    }
}
