// Stand-in for the host platform: hands a data set to a job session.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;

public class DataSetInput {
    private final DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataSet getDataSet() {
        return dataSet;
    }
}
