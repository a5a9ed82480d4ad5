/*
 * Supplies fixed lookup tables for the credit report column logic. For each report it gives a map
 * from column key to a flag, where "0" marks grouping or non-summed columns and "1" marks summed
 * ones. For each of four check-type codes it gives a column-key suffix and a localized caption.
 * ReportRelatedChecktypeMapper matches these suffixes ("amt", "day", "qty", "tpze") against the
 * underscore-joined column keys. All three report maps are written into one instance field, so a
 * second call on the same instance for another report returns that same map holding both reports'
 * keys.
 */
package kd.scmc.ccm.report;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

@SdkDeprecated
public class ReportField {

    /**
     * Returned to callers as-is, not copied, and entries are only ever added, so the map keeps
     * whatever earlier calls on this instance put in it.
     */
    private Map<String, String> reportFieldMap = new HashMap<>();

    /**
     * 根据报表初始化报表列对应的汇总标记
     */
    public Map<String, String> getReportFieldMap(String reportName) {
        // Matches the exact report form keys; any other name, including null, yields null rather
        // than an empty map.
        if ("ccm_analyse_sum_rpt".equals(reportName)) {
            return getSumReportFieldMap();
        } else if ("ccm_analyse_detail_rpt".equals(reportName)) {
            return getDetailReportFieldMap();
        } else if ("ccm_archivechanged_rpt".equals(reportName)) {
            return getChangeReportFieldMap();
        } else {
            return null;
        }
    }

    /**
     * 构建报表列字段对照表
     */
    private Map<String, Pair<String, String>> rptChecktypeRelationMap() {
        // Rebuilt on every call, so each lookup below also reloads the localized captions; the
        // left of each pair is the column-key suffix and the right is the caption.
        Map<String, Pair<String, String>> relationMap = new HashMap<>();
        relationMap.put("KZFW001",
                new MutablePair("amt", ResManager.loadKDString("额度", "ReportField_0", "scmc-ccm-report", new Object[0])));
        relationMap.put("KZFW002",
                new MutablePair("day", ResManager.loadKDString("天数", "ReportField_1", "scmc-ccm-report", new Object[0])));
        relationMap.put("KZFW003",
                new MutablePair("qty", ResManager.loadKDString("数量", "ReportField_2", "scmc-ccm-report", new Object[0])));
        relationMap.put("KZFW010",
                new MutablePair("tpze", ResManager.loadKDString("特批总额", "ReportField_3", "scmc-ccm-report", new Object[0])));
        return relationMap;
    }
    
    /**
     * Entries flagged "0" are the grouping keys plus unit_qty; every quota, temporary-quota,
     * reduce, increase and available column for amt, qty and tpze is flagged "1", which
     * ReportRelatedChecktypeMapper reads as summable.
     */
    private Map<String, String> getSumReportFieldMap(){
        //原币下的分组列
        reportFieldMap.put("amt_group", "0");
        reportFieldMap.put("qty_group", "0");
        reportFieldMap.put("unit_qty", "0");
        //特批总额下的分组列
        reportFieldMap.put("tpze_group", "0");
      //原币下的字段列
        reportFieldMap.put("quota_amt", "1");
        reportFieldMap.put("tempquota_amt", "1");
        reportFieldMap.put("reducesum_amt", "1");
        reportFieldMap.put("increasesum_amt", "1");
        reportFieldMap.put("availablequota_amt", "1");
        //数量下的字段列
        reportFieldMap.put("quota_qty", "1");
        reportFieldMap.put("tempquota_qty", "1");
        reportFieldMap.put("reducesum_qty", "1");
        reportFieldMap.put("increasesum_qty", "1");
        reportFieldMap.put("availablequota_qty", "1");
        //特批总额下的字段列
        reportFieldMap.put("quota_tpze", "1");
        reportFieldMap.put("tempquota_tpze", "1");
        reportFieldMap.put("reducesum_tpze", "1");
        reportFieldMap.put("increasesum_tpze", "1");
        reportFieldMap.put("availablequota_tpze", "1");
        return reportFieldMap;
    }
    
    /**
     * The detail report has no day columns; keys such as amt_original are groups flagged "0", and
     * keys such as original_amt are value columns flagged "1".
     */
    private Map<String, String> getDetailReportFieldMap() {
        // 金额下的分组列
        reportFieldMap.put("amt_original", "0");
        reportFieldMap.put("amt_converted", "0");
        // 数量下的分组列
        reportFieldMap.put("measureunit_qty", "0");
        //特批总额下的分组列
        reportFieldMap.put("tpze_original", "0");
        reportFieldMap.put("tpze_converted", "0");
        //额度字段
        reportFieldMap.put("original_amt", "1");
        reportFieldMap.put("converted_amt", "1");
        // 数量字段
        reportFieldMap.put("converted_qty", "1");
        // 特批总额字段
        reportFieldMap.put("original_tpze", "1");
        reportFieldMap.put("converted_tpze", "1");

        return reportFieldMap;
    }

    /**
     * Every entry here is "0", so for the change report the mapper never produces summed columns
     * and only uses these keys to pick the before/after columns to hide.
     */
    private Map<String, String> getChangeReportFieldMap() {
        // 数量下的分组列
        reportFieldMap.put("measureunit_qty", "0");
        // 额度字段
        reportFieldMap.put("quotabefore_amt", "0");
        reportFieldMap.put("quota_amt", "0");
        // 天数字段
        reportFieldMap.put("daybefore_day", "0");
        reportFieldMap.put("day_day", "0");
        // 数量字段
        reportFieldMap.put("qtybefore_qty", "0");
        reportFieldMap.put("quantity_qty", "0");
        return reportFieldMap;
    }

    /**
     * 根据添加的超标准类型取单据中的金额、天数、数量、特批总额的关联列
     */
    public String getRelationMark(String checkType) {
        // Linear scan comparing each key with equals; a code outside the four mapped ones, or
        // null, falls through to null, while KZFW003 returns "qty".
        Map<String, Pair<String, String>> rptChecktypeRelationMap = rptChecktypeRelationMap();
        for (Map.Entry<String, Pair<String, String>> entry : rptChecktypeRelationMap.entrySet()) {
            if (entry.getKey().equals(checkType)){
                return entry.getValue().getLeft();
            }
        }
        return null;
    }
    
    /**
     * 根据添加的超标准类型取单据中的金额、天数、数量、特批总额的关联列的中文显示：额度，天数，数量，特批
     */
    public String getRelationZWMark(String checkType) {
        // Same lookup as getRelationMark but returns the localized caption from the right side of
        // the pair.
        Map<String, Pair<String, String>> rptChecktypeRelationMap = rptChecktypeRelationMap();
        for (Map.Entry<String, Pair<String, String>> entry : rptChecktypeRelationMap.entrySet()) {
            if (entry.getKey().equals(checkType)){
                return entry.getValue().getRight();
            }
        }
        return null;
    }
    
    /**
     * 根据添加的超标准类型取非关联的金额、天数、数量、特批总额的关联列
     */
    public List<String> getNoRelationMarkList(String checkType) {
        // Collects the suffix of every code that differs from checkType, so a mapped code yields
        // three suffixes and an unknown or null code yields all four; the order follows HashMap
        // iteration and is not fixed.
        Map<String, Pair<String, String>> rptChecktypeRelationMap = rptChecktypeRelationMap();
        List<String> notRelationMarkList = new LinkedList<>();
        for (Map.Entry<String, Pair<String, String>> entry : rptChecktypeRelationMap.entrySet()) {
            if (!entry.getKey().equals(checkType)) {
                notRelationMarkList.add(entry.getValue().getLeft());
            }
        }
        return notRelationMarkList;
    }
}
