// Stand-in for the host platform: a step on the report's data set while it is built.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;

public interface IDataXTransform {
    DataSetX doTransform(DataSetX srcData);
}
