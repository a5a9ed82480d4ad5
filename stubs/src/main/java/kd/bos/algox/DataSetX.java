// Stand-in for the host platform: a data set of a job; reduceGroup hands all rows to one reduce call, as one group.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

public class DataSetX {
    private final DataSet dataSet;

    public DataSetX(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataSet toDataSet() {
        return dataSet;
    }

    public RowMeta getRowMeta() {
        return dataSet.getRowMeta();
    }

    public DataSetX union(DataSetX other) {
        return new DataSetX(dataSet.union(other.dataSet));
    }

    public DataSetX orderBy(String[] fields) {
        return new DataSetX(dataSet.orderBy(fields));
    }

    public DataSetX reduceGroup(GroupReduceFunction function) {
        function.setSourceRowMeta(dataSet.getRowMeta());
        List<RowX> rows = new ArrayList<>();
        for (Object[] row : dataSet.copy().getRows()) {
            rows.add(new RowX(row));
        }
        List<Object[]> result = new ArrayList<>();
        function.reduce(rows, row -> result.add(row.values()));
        return new DataSetX(new DataSet(function.getResultRowMeta(), result));
    }
}
