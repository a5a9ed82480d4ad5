// Stand-in for the host platform: the job that a report's data sets run in.
package kd.bos.algox;

import kd.bos.algo.input.DataSetInput;

public class JobSession {
    public DataSetX fromInput(DataSetInput input) {
        return new DataSetX(input.getDataSet());
    }
}
