/*
 * Builds the credit quota summary report for the scheme chosen in scheme_s. query reads the
 * matching credit archives and adds each archive's journal increases and reductions for the
 * scheme's quota type. It emits one detail row per archive with sumlevel 0, regroups those rows by
 * role when the filter asks for that, and appends a single total row with sumlevel 1. getColumns
 * types and captions the four role columns from the filter dimension. The private helpers build
 * the archive filters, the journal sums and the list of shown roles, and each helper loads the
 * dimension's role mapping anew.
 */
package kd.scmc.ccm.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 信用额度汇总数据：每个信用档案一行，按方案的控制方式取额度、临时额度、增减流水及可用额度，末行为合计行
 */
@SdkDeprecated
public class AnalyseSumListDataRpt extends AbstractReportListDataPlugin {

    /**
     * These are the report's role columns; role i of a dimension maps to role<i>, so only these
     * four have a column here.
     */
    private static final String[] ROLE_FIELDS = { "role0", "role1", "role2", "role3" };

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject scheme = filterInfo.getDynamicObject("scheme_s");
        // The check type number of the scheme decides which set of figure columns the report
        // fills.
        String checkType = scheme.getDynamicObject("checktype").getString("number");
        // 方案控制方式对应的列标记，如 KZFW001 为 amt
        String mark = new ReportField().getRelationMark(checkType);
        // For mark amt this gives quota_amt, tempquota_amt, increasesum_amt, reducesum_amt and
        // availablequota_amt, in that order. That order must match the last five values appended
        // for each archive.
        List<String> figureFields = new LinkedList<>();
        for (String figure : new String[] { "quota", "tempquota", "increasesum", "reducesum", "availablequota" }) {
            figureFields.add(figure + "_" + mark);
        }
        // Every row uses this column order: scheme, dimensionvalue, role0 to role3, sumlevel,
        // unit_qty, then the five figures, thirteen columns in all. The detail rows, the regrouped
        // select and the total select all follow this list, and the final union depends on that.
        List<String> fieldNames = new LinkedList<>();
        fieldNames.add("scheme");
        fieldNames.add("dimensionvalue");
        for (String roleField : ROLE_FIELDS) {
            fieldNames.add(roleField);
        }
        fieldNames.add("sumlevel");
        fieldNames.add("unit_qty");
        fieldNames.addAll(figureFields);
        Field[] fields = fieldNames.stream().map(Field::new).toArray(Field[]::new);

        // 档案行
        Map<String, BigDecimal[]> journalSums = queryJournalSums(scheme, mark);
        DataSetBuilder builder = Algo.create("ccm.AnalyseSumListDataRpt.archive").createDataSetBuilder(new RowMeta(fields));
        // Archives are always filtered by scheme, and also by dimension and by the chosen role
        // values when a dimension is set.
        for (DynamicObject archive : QueryServiceHelper.query("ccm_archive", "scheme,dimensionvalue,role0,role1,role2,role3,quota,tempquota,unit",
                getArchiveFilters(scheme, filterInfo))) {
            BigDecimal quota = archive.getBigDecimal("quota");
            BigDecimal tempQuota = archive.getBigDecimal("tempquota");
            // An archive whose dimension value has no journal gets zero increase and zero
            // reduction.
            BigDecimal[] sums = journalSums.getOrDefault(archive.getString("dimensionvalue"), new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO });
            // sumlevel 0 marks a detail row. The available quota is quota plus temporary quota
            // plus increases minus reductions, e.g. 1000 + 200 + 50 - 300 = 950.
            builder.append(new Object[] { scheme.getPkValue(), archive.getString("dimensionvalue"), archive.get("role0"), archive.get("role1"),
                    archive.get("role2"), archive.get("role3"), 0, archive.get("unit"), quota, tempQuota, sums[0], sums[1],
                    quota.add(tempQuota).add(sums[0]).subtract(sums[1]) });
        }
        DataSet dataSet = builder.build();

        // 按终端显示时，按显示的角色汇总，维度值及计量单位留空
        List<String> showRoleFields = getShowRoleFields(filterInfo);
        if (!showRoleFields.isEmpty()) {
            List<String> groupFields = new ArrayList<>(showRoleFields);
            // Scheme goes first and sumlevel last among the group keys, so both keep their values
            // in the regrouped rows, and each figure column is summed within its group.
            groupFields.add(0, "scheme");
            groupFields.add("sumlevel");
            GroupbyDataSet groupbyDataSet = dataSet.groupBy(groupFields.toArray(new String[0]));
            for (String figureField : figureFields) {
                groupbyDataSet = groupbyDataSet.sum(figureField);
            }
            List<String> selectFields = new LinkedList<>();
            // Rebuilds the full column list in its original order. dimensionvalue becomes empty
            // text, unit_qty is always NULL, and role columns that are not shown are NULL, because
            // none of them is a group key. By operator precedence the condition reads as unit_qty
            // OR (role column AND not shown).
            for (String fieldName : fieldNames) {
                if ("dimensionvalue".equals(fieldName)) {
                    selectFields.add("'' as dimensionvalue");
                } else if ("unit_qty".equals(fieldName) || fieldName.startsWith("role") && !showRoleFields.contains(fieldName)) {
                    selectFields.add("NULL as " + fieldName);
                } else {
                    selectFields.add(fieldName);
                }
            }
            dataSet = groupbyDataSet.finish().select(String.join(",", selectFields));
        }

        // 合计行：汇总控制方式下需要合计的列
        List<String> sumFields = new ReportRelatedChecktypeMapper("ccm_analyse_sum_rpt", checkType).getRptSumFieldList();
        // Every row at this point has sumlevel 0, so grouping by it folds all detail or regrouped
        // rows into one total row.
        GroupbyDataSet sumGroupby = dataSet.groupBy(new String[] { "sumlevel" });
        List<String> selectFields = new LinkedList<>();
        for (String fieldName : fieldNames) {
            if ("sumlevel".equals(fieldName)) {
                // sumlevel 1 sets the total row apart from the rows above it.
                selectFields.add("1 as sumlevel");
            } else if (sumFields.contains(fieldName)) {
                sumGroupby = sumGroupby.sum(fieldName);
                selectFields.add(fieldName);
            } else {
                selectFields.add("NULL as " + fieldName);
            }
        }
        // Both sides share the thirteen-column order of fieldNames, which lets the total row be
        // appended after the other rows.
        return dataSet.union(sumGroupby.finish().select(String.join(",", selectFields)));
    }

    /**
     * 角色列按维度的角色取基础资料及标题，维度以外的角色列隐藏
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Without a dimension in the filter no mapper is built, and every role column is hidden.
        DynamicObject dimension = getQueryParam().getFilter().getDynamicObject("dimension_s");
        DimensionEntryFieldMapper mapper = dimension == null ? null : new DimensionEntryFieldMapper(dimension.getPkValue());
        for (AbstractReportColumn column : columns) {
            // Only the four role columns are changed; all other columns are returned as they come.
            if (!Arrays.asList(ROLE_FIELDS).contains(column.getFieldKey())) {
                continue;
            }
            ReportColumn roleColumn = (ReportColumn) column;
            // A role column is shown only if the dimension has a role at its index. A two-role
            // dimension, for example, shows role0 and role1 as base data of those roles with the
            // role names as captions, and hides role2 and role3.
            if (mapper != null && mapper.getRoleFieldKeys().contains(roleColumn.getFieldKey())) {
                roleColumn.setFieldType("basedata");
                roleColumn.setRefBasedataProp(mapper.getFieldBaseDataKey(roleColumn.getFieldKey()));
                roleColumn.setCaption(mapper.getRoleDisplayName(roleColumn.getFieldKey()));
            } else {
                roleColumn.setHide(true);
            }
        }
        return columns;
    }

    /**
     * 方案、维度及角色过滤值对应的信用档案条件
     */
    private QFilter[] getArchiveFilters(DynamicObject scheme, FilterInfo filterInfo) {
        List<QFilter> filters = new ArrayList<>();
        // The scheme condition is always added; the dimension and role conditions only when a
        // dimension is chosen.
        filters.add(new QFilter("scheme", "=", scheme.getPkValue()));
        DynamicObject dimension = filterInfo.getDynamicObject("dimension_s");
        if (dimension != null) {
            filters.add(new QFilter("dimension", "=", dimension.getPkValue()));
            DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
            for (String roleNumber : mapper.getRoleNumbers()) {
                // Filter values come from role<i>_s; e.g. the dimension's second role reads
                // role1_s and limits the archive field role1.
                DynamicObjectCollection roleValues = filterInfo.getDynamicObjectCollection(mapper.getRoleFilterKey(roleNumber));
                // A role with nothing selected adds no condition, so every value of that role
                // passes.
                if (roleValues != null && !roleValues.isEmpty()) {
                    List<Object> roleIds = new ArrayList<>(roleValues.size());
                    // The condition is built on the primary keys of the selected base data.
                    roleValues.forEach(roleValue -> roleIds.add(roleValue.getPkValue()));
                    filters.add(new QFilter(mapper.getRoleFieldKey(roleNumber), "in", roleIds));
                }
            }
        }
        return filters.toArray(new QFilter[0]);
    }

    /**
     * 方案的信用流水，按维度值汇总增加与减少的金额
     */
    private Map<String, BigDecimal[]> queryJournalSums(DynamicObject scheme, String mark) {
        // Picks the journal quota type from the mark: qty reads qty, tpze reads privilegeamt, and
        // any other mark reads amount.
        String quotaType = "qty".equals(mark) ? "qty" : "tpze".equals(mark) ? "privilegeamt" : "amount";
        QFilter filter = new QFilter("scheme", "=", scheme.getPkValue()).and(new QFilter("quotatype", "=", quotaType));
        // The dataset is grouped by dimension value and direction and amount is summed, so each
        // pair arrives as one row.
        DataSet journals = QueryServiceHelper.queryDataSet("ccm.AnalyseSumListDataRpt.journal", "ccm_journal",
                "dimensionvalue,direction,amount", filter.toArray(), null)
                .groupBy(new String[] { "dimensionvalue", "direction" }).sum("amount").finish();
        Map<String, BigDecimal[]> sums = new HashMap<>(16);
        for (Row row : journals) {
            // Index 0 holds the increase total and index 1 the reduction total; both start at
            // zero.
            BigDecimal[] sum = sums.computeIfAbsent(row.getString("dimensionvalue"), k -> new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO });
            // Directions other than INCREASE and REDUCE are ignored. Journals of INCREASE 100,
            // INCREASE 50 and REDUCE 30 for one dimension value arrive as rows of 150 and 30 and
            // give [150, 30].
            if ("INCREASE".equals(row.getString("direction"))) {
                sum[0] = sum[0].add(row.getBigDecimal("amount"));
            } else if ("REDUCE".equals(row.getString("direction"))) {
                sum[1] = sum[1].add(row.getBigDecimal("amount"));
            }
        }
        return sums;
    }

    /**
     * 按终端显示时，显示维度中的角色对应的报表角色字段
     */
    private List<String> getShowRoleFields(FilterInfo filterInfo) {
        List<String> showRoleFields = new LinkedList<>();
        Object isShowed = filterInfo.getValue("isshowed");
        DynamicObjectCollection showDimensions = filterInfo.getDynamicObjectCollection("showdimensions");
        DynamicObject dimension = filterInfo.getDynamicObject("dimension_s");
        // The list is empty unless isshowed is Boolean true and both show dimensions and a
        // dimension are chosen. An empty list turns regrouping off in query.
        if (!Boolean.TRUE.equals(isShowed) || showDimensions == null || dimension == null) {
            return showRoleFields;
        }
        DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        for (DynamicObject role : showDimensions) {
            // A shown role that is not part of the filter dimension maps to no field and is
            // skipped.
            String roleFieldKey = mapper.getRoleFieldKey(role.getString("number"));
            if (roleFieldKey != null) {
                showRoleFields.add(roleFieldKey);
            }
        }
        return showRoleFields;
    }
}
