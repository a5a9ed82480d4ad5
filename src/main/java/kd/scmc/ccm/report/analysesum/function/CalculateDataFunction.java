package kd.scmc.ccm.report.analysesum.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.orm.query.QFilter;

public class CalculateDataFunction extends GroupReduceFunction {
    public CalculateDataFunction(RowMeta rowMeta, QFilter[] archiveFilters, Long dimensionId) {
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        rows.forEach(collector::collect);
    }
}
