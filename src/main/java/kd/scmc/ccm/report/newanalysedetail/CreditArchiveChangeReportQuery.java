/*
 * List query for credit archive change records; getQueryParam just returns the superclass's query
 * parameters unchanged.
 */
package kd.scmc.ccm.report.newanalysedetail;

import kd.bos.entity.report.ReportQueryParam;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;

/**
 * @desc 信用档案变更记录 列表查询
 */
public class CreditArchiveChangeReportQuery extends AbstractReportQuery {

    @Override
    public ReportQueryParam getQueryParam() {
        return super.getQueryParam();
    }


}
