package kd.scmc.ccm.report;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;

public class AnalyseSumListDataRpt extends AbstractReportListDataPlugin {
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        return null;
    }
}
