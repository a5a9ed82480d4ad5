// Stand-in for the host platform: entry point of the data set engine.
package kd.bos.algo;

public class Algo {
    public static Algo create(String key) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
