package kd.scmc.ccm.report.analysesum.function;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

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

    private static final String DIRECTION_INCREASE = "INCREASE";
    private static final String DIRECTION_REDUCE = "REDUCE";

    private RowMeta rowMeta;

    private QFilter[] archiveFilters;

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
        for (DynamicObject archive : BusinessDataServiceHelper.load("ccm_archive", "id,scheme,scheme.checktype.number,dimensionvalue,quota,tempquota", archiveFilters)) {
            archives.put(archive.getPkValue(), archive);
        }
        int idIndex = rowMeta.getFieldIndex("id");
        for (RowX row : iterable) {
            DynamicObject archive = idIndex < 0 ? null : archives.get(row.getLong(idIndex));
            if (archive != null) {
                calculate(row, archive);
            }
            collector.collect(row);
        }
    }

    /**
     * 按方案的信用控制形式计算档案行的额度数据
     */
    private void calculate(RowX row, DynamicObject archive) {
        BigDecimal quota = archive.getBigDecimal("quota");
        BigDecimal tempQuota = archive.getBigDecimal("tempquota");
        // 同方案、同维度值的信用日志
        QFilter journalFilter = new QFilter("scheme", "=", archive.getDynamicObject("scheme").getPkValue());
        journalFilter.and(new QFilter("dimension", "=", dimensionId));
        journalFilter.and(new QFilter("dimensionvalue", "=", archive.getString("dimensionvalue")));
        String checkType = archive.getString("scheme.checktype.number");
        if ("KZFW001".equals(checkType)) {
            // 可用额度 = 信用额度 + 临时额度 + 增加 - 减少
            BigDecimal increase = sumJournals(journalFilter, "amount", DIRECTION_INCREASE);
            BigDecimal reduce = sumJournals(journalFilter, "amount", DIRECTION_REDUCE);
            set(row, "quota_amt", quota);
            set(row, "quotatmp_amt", tempQuota);
            set(row, "increasesum_amt", increase);
            set(row, "reducesum_amt", reduce);
            set(row, "availablequota_amt", quota.add(tempQuota).add(increase).subtract(reduce));
        } else if ("KZFW002".equals(checkType)) {
            // 实际逾期天数取逾期天数日志中的最大天数
            BigDecimal actualDays = BigDecimal.ZERO;
            for (DynamicObject journal : QueryServiceHelper.query("ccm_journal", "amount",
                    new QFilter[] { journalFilter, new QFilter("quotatype", "=", "days") })) {
                actualDays = actualDays.max(journal.getBigDecimal("amount"));
            }
            set(row, "quota_overdueday", quota);
            set(row, "tmp_overdueday", tempQuota);
            set(row, "actual_overdueday", actualDays);
        } else if ("KZFW006".equals(checkType)) {
            // 实际逾期额度 = 减少 - 增加
            set(row, "quota_overdueamt", quota);
            set(row, "tmp_overdueamt", tempQuota);
            set(row, "actual_overdueamt", sumJournals(journalFilter, "overdueamt", DIRECTION_REDUCE)
                    .subtract(sumJournals(journalFilter, "overdueamt", DIRECTION_INCREASE)));
        }
    }

    private BigDecimal sumJournals(QFilter journalFilter, String quotaType, String direction) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject journal : QueryServiceHelper.query("ccm_journal", "amount", new QFilter[] { journalFilter,
                new QFilter("quotatype", "=", quotaType), new QFilter("direction", "=", direction) })) {
            sum = sum.add(journal.getBigDecimal("amount"));
        }
        return sum;
    }

    private void set(RowX row, String field, Object value) {
        int index = rowMeta.getFieldIndex(field);
        if (index >= 0) {
            row.set(index, value);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
}
