// Stand-in for the host platform: a step on the report's result data set.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.DataSet;

public interface IDataTransform {
    DataSet doTransform(DataSet srcData);
}
