// Stand-in for the host platform: a reducer over the rows of a group; the result rows have the source columns unless it says otherwise.
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction {
    private RowMeta sourceRowMeta;

    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }
}
