/*
 * Hides report columns that belong to measures other than the selected check type, using the group
 * and field key lists from ReportRelatedChecktypeMapper. The report name and check type are fixed
 * at construction; each call rebuilds the mapper and changes the passed columns in place.
 */
package kd.scmc.ccm.report;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class RptFormRelatedChecktypeHelper {

    private String reportName;
    private String checkType;

    public RptFormRelatedChecktypeHelper(String reportName, String checkType) {
        this.reportName = reportName;
        this.checkType = checkType;
    }

    /**
     * 根据添加的超标准类型在报表排列列的显隐,分组信息展示
     */
    public void setColumnVisableByCheckType(List<AbstractReportColumn> columns) {
        ReportRelatedChecktypeMapper rptMapper = new ReportRelatedChecktypeMapper(reportName, checkType);
        List<String> rptFieldKeyList = rptMapper.getRptFieldList();
        List<String> rptGroupFieldKeyList = rptMapper.getRptGroupFieldList();

        // 根据报表字段对照map设置分组列隐藏，根据子列隐藏化分组列
        for (AbstractReportColumn column : columns) {
            // Only top-level columns are examined; a listed group hides every child, and each
            // child of a listed group must be a ReportColumn because it is cast directly.
            if (column instanceof ReportColumnGroup) {
                ReportColumnGroup rcg = (ReportColumnGroup)column;
                if (rptGroupFieldKeyList.contains(rcg.getFieldKey())) {
                    List<AbstractReportColumn> children = rcg.getChildren();
                    for (AbstractReportColumn childrenColumn : children) {
                        ReportColumn rc = (ReportColumn)childrenColumn;
                        rc.setHide(true);
                    }
                }
            }
            // 根据报表字段对照map设置字段列隐藏
            if (column instanceof ReportColumn) {
                ReportColumn rc = (ReportColumn)column;
                if (rptFieldKeyList.contains(rc.getFieldKey())) {
                    rc.setHide(true);
                }
            }
        }
    }
}
