// Stand-in for the host platform: queries on the in-memory store, as rows or as a data set.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Expr;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /**
     * Ignores selectFields and returns the stored objects themselves; the platform returns flat
     * rows holding only the selected fields.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Store.get().query(entity, filters));
        return rows;
    }

    /** selectFields: "expression [as] alias, ..."; a reference gives its pk. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> columns = Expr.splitSelect(selectFields);
        Field[] fields = new Field[columns.size()];
        Expr[] exprs = new Expr[columns.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(columns.get(i)[1]);
            exprs[i] = Expr.parse(columns.get(i)[0]);
        }
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject row : Store.get().query(entity, filters)) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = exprs[i].eval(name -> plain(row.get(name)));
            }
            data.add(values);
        }
        DataSet dataSet = new DataSet(new RowMeta(fields), data);
        return orderBy == null ? dataSet : dataSet.orderBy(orderBy.split(","));
    }

    public static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
