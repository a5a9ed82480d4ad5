/*
 * Splits one report's column keys into three lists for a given check type: group keys and field
 * keys that belong to the other check types' measures, and summed field keys of its own measure.
 * All work happens in the constructor, and the getters return the live lists.
 */
package kd.scmc.ccm.report;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportRelatedChecktypeMapper {

    private List<String> rptGroupFieldList = new LinkedList<>();
    private List<String> rptFieldList = new LinkedList<>();
    private List<String> rptSumFieldList = new LinkedList<>();

    public ReportRelatedChecktypeMapper(String reportName, String checkType) {
        ReportField reportListField = new ReportField();
        String relationMark = reportListField.getRelationMark(checkType);
        // reportName must be one of the three names ReportField handles, because the returned map
        // is iterated directly below.
        Map<String, String> reportFieldMap = reportListField.getReportFieldMap(reportName);
        List<String> noRelationMarkList = reportListField.getNoRelationMarkList(checkType);

        // Example, KZFW003 on the summary report: relation mark qty, others amt, day, tpze;
        // amt_group goes to the group list, quota_amt to the field list, quota_qty (flag "1") to
        // the sum list, and unit_qty (flag "0") to none.
        for (Map.Entry<String, String> entry : reportFieldMap.entrySet()) {
            String fieldName = entry.getKey();
            String sumState = entry.getValue();
            for (String noRelationMark : noRelationMarkList) {
                // 根据关联字段的开头是否关联 筛选得出不展示的分组列
                if (fieldName.startsWith(noRelationMark + "_")) {
                    rptGroupFieldList.add(fieldName);
                }
                // 根据关联字段的末尾是否关联 筛选得出不展示的字段列信息
                if (fieldName.endsWith("_" + noRelationMark)) {
                    rptFieldList.add(fieldName);
                }
            }
            // 根据关联字段的结尾是否关联 筛选得出汇总的字段列信息
            if (fieldName.endsWith("_" + relationMark) && "1".equals(sumState)) {
                rptSumFieldList.add(fieldName);
            }

        }

    }

    /**
     * 不展示的分组列的key
     */
    public List<String> getRptGroupFieldList() {
        return this.rptGroupFieldList;
    }

    /**
     * 报表字段列的key
     */
    public List<String> getRptFieldList() {
        return this.rptFieldList;
    }

    /**
     * 需要汇总的字段列的key
     */
    public List<String> getRptSumFieldList() {
        return this.rptSumFieldList;
    }

}
