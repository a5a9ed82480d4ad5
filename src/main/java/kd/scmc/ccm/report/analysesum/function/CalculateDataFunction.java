/*
 * Fills the quota figures of credit archive rows inside a grouped dataset. Each reduce call first
 * loads the archives that match the filters, then the journals of those archives' schemes for this
 * dimension, and buckets the journals by scheme and dimension value. Each incoming row whose id is
 * one of those archives then gets the figures for its scheme's check type. Every row is collected,
 * in its incoming order, and the output keeps the input row layout.
 */
package kd.scmc.ccm.report.analysesum.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Group reducer of the credit analysis summary. Each archive row, found by its id column, gets the
 * quota figures of its scheme's check type from the archive and from the journals of the same
 * scheme and dimension value. Rows that are no archive of the filters pass through unchanged.
 */
public class CalculateDataFunction extends GroupReduceFunction {

    /**
     * Direction values that sumJournals matches against the journal's direction field.
     */
    private static final String DIRECTION_INCREASE = "INCREASE";
    private static final String DIRECTION_REDUCE = "REDUCE";

    /**
     * Serves as both the input and the output layout; set looks columns up by name in it.
     */
    private RowMeta rowMeta;

    private QFilter[] archiveFilters;

    /**
     * Limits the journal query to this one dimension.
     */
    private Long dimensionId;

    public CalculateDataFunction(RowMeta rowMeta, QFilter[] archiveFilters, Long dimensionId) {
        this.rowMeta = rowMeta;
        this.archiveFilters = archiveFilters;
        this.dimensionId = dimensionId;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // 按过滤条件取信用档案
        Map<Object, DynamicObject> archives = new HashMap<>(16);
        // The archives are loaded on every reduce call, so this query runs once for each group
        // passed in.
        for (DynamicObject archive : BusinessDataServiceHelper.load("ccm_archive", "id,scheme,scheme.checktype.number,dimensionvalue,quota,tempquota", archiveFilters)) {
            archives.put(archive.getPkValue(), archive);
        }
        // 档案所在方案、本维度的信用日志，按方案及维度值分组
        Map<String, List<DynamicObject>> journals = new HashMap<>(16);
        // With no archive the journal query is skipped, so the scheme condition never gets an
        // empty set.
        if (!archives.isEmpty()) {
            Set<Object> schemeIds = new HashSet<>();
            archives.values().forEach(archive -> schemeIds.add(archive.getDynamicObject("scheme").getPkValue()));
            for (DynamicObject journal : QueryServiceHelper.query("ccm_journal", "scheme,dimensionvalue,quotatype,direction,amount",
                    new QFilter[] { new QFilter("scheme", "in", schemeIds), new QFilter("dimension", "=", dimensionId) })) {
                // Journals are bucketed under the same scheme and dimension-value key that is
                // later built for each archive.
                journals.computeIfAbsent(getJournalKey(journal), k -> new ArrayList<>()).add(journal);
            }
        }
        // A layout without an id column gives -1 here, and then every row passes through
        // unchanged.
        int idIndex = rowMeta.getFieldIndex("id");
        for (RowX row : iterable) {
            DynamicObject archive = idIndex < 0 ? null : archives.get(row.getLong(idIndex));
            if (archive != null) {
                // Journals of the same scheme and dimension value, or an empty list, in which case
                // the sums are zero.
                calculate(row, archive, journals.getOrDefault(getJournalKey(archive), Collections.emptyList()));
            }
            // Every row is collected, whether it was changed or not.
            collector.collect(row);
        }
    }

    /**
     * 按方案的信用控制形式计算档案行的额度数据
     */
    private void calculate(RowX row, DynamicObject archive, List<DynamicObject> journals) {
        BigDecimal quota = archive.getBigDecimal("quota");
        BigDecimal tempQuota = archive.getBigDecimal("tempquota");
        // Check types other than KZFW001, KZFW002 and KZFW006 leave the row untouched. For
        // KZFW006, overdueamt reductions of 500 and increases of 200 give an actual overdue amount
        // of 300.
        String checkType = archive.getString("scheme.checktype.number");
        if ("KZFW001".equals(checkType)) {
            // 可用额度 = 信用额度 + 临时额度 + 增加 - 减少
            BigDecimal increase = sumJournals(journals, "amount", DIRECTION_INCREASE);
            // Only journals with quota type amount count. For example, quota 1000, temporary 200,
            // increases 300 and reductions 100 give 1400.
            BigDecimal reduce = sumJournals(journals, "amount", DIRECTION_REDUCE);
            set(row, "quota_amt", quota);
            set(row, "quotatmp_amt", tempQuota);
            set(row, "increasesum_amt", increase);
            set(row, "reducesum_amt", reduce);
            set(row, "availablequota_amt", quota.add(tempQuota).add(increase).subtract(reduce));
        } else if ("KZFW002".equals(checkType)) {
            // 实际逾期天数取逾期天数日志中的最大天数
            BigDecimal actualDays = BigDecimal.ZERO;
            // Starting from zero means no days journal, or only negative values, gives zero days.
            for (DynamicObject journal : journals) {
                if ("days".equals(journal.getString("quotatype"))) {
                    actualDays = actualDays.max(journal.getBigDecimal("amount"));
                }
            }
            set(row, "quota_overdueday", quota);
            set(row, "tmp_overdueday", tempQuota);
            set(row, "actual_overdueday", actualDays);
        } else if ("KZFW006".equals(checkType)) {
            // 实际逾期额度 = 减少 - 增加
            set(row, "quota_overdueamt", quota);
            set(row, "tmp_overdueamt", tempQuota);
            set(row, "actual_overdueamt", sumJournals(journals, "overdueamt", DIRECTION_REDUCE)
                    .subtract(sumJournals(journals, "overdueamt", DIRECTION_INCREASE)));
        }
    }

    /**
     * Adds the amounts of the journals that match both the quota type and the direction, and
     * returns zero when none match.
     */
    private BigDecimal sumJournals(List<DynamicObject> journals, String quotaType, String direction) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject journal : journals) {
            if (quotaType.equals(journal.getString("quotatype")) && direction.equals(journal.getString("direction"))) {
                sum = sum.add(journal.getBigDecimal("amount"));
            }
        }
        return sum;
    }

    /**
     * 档案或信用日志的方案及维度值
     */
    private String getJournalKey(DynamicObject archiveOrJournal) {
        // The archive and the journal give the same text for a matching scheme and dimension
        // value, joined by a bar.
        return archiveOrJournal.getString("scheme") + "|" + archiveOrJournal.getString("dimensionvalue");
    }

    private void set(RowX row, String field, Object value) {
        int index = rowMeta.getFieldIndex(field);
        // Fields missing from the layout are skipped, so a report without some figure columns
        // still works.
        if (index >= 0) {
            row.set(index, value);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The output layout equals the input layout, because calculate only writes columns that
        // already exist.
        return this.rowMeta;
    }
}
