/*
 * Adds three rows (total quota, temporary quota and available quota) to a pivoted DataSetX, using
 * values from the report's query filter, and unions them with the source rows. doTransform reads
 * the quota, temporary quota, currency and scheme from the filter and builds each row with
 * createExtraData against the source RowMeta. It wraps the rows as a new input in the current job
 * session before the union. The available-quota row starts at zero; AnalyseDetailDataFunction
 * later overwrites its converted value with the group's net amount.
 */
package kd.scmc.ccm.report.analysedetail.function;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.scmc.ccm.report.ReportField;
import kd.scmc.ccm.report.analysedetail.RPTLogic;

public class AddCusRollupDataXTransform implements IDataXTransform {

    private ReportDataCtx ctx;

    public AddCusRollupDataXTransform(ReportDataCtx ctx) {
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // 获得透视结果集的RowMeta
        RowMeta rowMeta = srcData.getRowMeta();
        // 构造一批新数据，插入总额/临时额度/可用额度
        FilterInfo filter = ctx.getQueryParam().getFilter();

        // The builder uses the source RowMeta, so each appended row must have exactly that many
        // columns in that order, which createExtraData keeps by sizing its array from the same
        // fields.
        final DataSetBuilder createDataSetBuilder = Algo.create("ccm.AnalyseDetailReportHandle.quota")
                .createDataSetBuilder(rowMeta);
        // 总额度
        BigDecimal quota = filter.getBigDecimal("quota_s");
        // 临时额度
        BigDecimal tempQuota = filter.getBigDecimal("tempquota_s");
        DynamicObject currency_s = filter.getDynamicObject("currency_s");
        // 额度列：方案信用控制形式的折算列，即 AnalyseDetailDataFunction 汇总的列
        DynamicObject scheme = filter.getDynamicObject("schema_s");
        // The quota value goes into the column named converted_ plus the relation mark of the
        // scheme's check type number; if the RowMeta has no column of that name, no row receives a
        // quota value.
        String quotaField = "converted_" + new ReportField().getRelationMark(scheme.getDynamicObject("checktype").getString("number"));


        // The three rows get distinct createtime values: the quota row is 10 ms after now, the
        // temporary quota row is now and the available row is the epoch, so sorting on createtime
        // puts them in a fixed order.
        long currentTimeMillis = System.currentTimeMillis();
        // 额度信息DATA
        Object[] quotaRowData = createExtraData(currency_s,quota,new Date(currentTimeMillis+10),RPTLogic.BILLNO_QUOTA,quotaField,rowMeta.getFields());
        createDataSetBuilder.append(quotaRowData);
        // 临时额度DATA
        Object[] tempQuotaRowData = createExtraData(currency_s,tempQuota,new Date(),RPTLogic.BILLNO_TEMPQUOTA,quotaField,rowMeta.getFields());
        createDataSetBuilder.append(tempQuotaRowData);
        // 可用额度DATA
        Object[] availableQuotaRowData = createExtraData(currency_s,BigDecimal.ZERO,new Date(0),RPTLogic.BILLNO_AVAILABLE,quotaField,rowMeta.getFields());
        createDataSetBuilder.append(availableQuotaRowData);
        DataSet build = createDataSetBuilder.build();

        DataSetInput dataSetInput = new DataSetInput(build);
        // 合并透视结果集与自定义结果集
        JobSession buildSession = ctx.getCurrentJob();
        // create DataSetX from inputs
        DataSetX resultX = buildSession.fromInput(dataSetInput);

        // The union lines up because the extra rows were built from srcData's own RowMeta.
        srcData = resultX.union(srcData);

        // 将合并后的结果集返回
        return srcData;
    }

    /**
     * Returns a row where every column is null except billno, createtime, the quota field
     * (converted_amt or converted_qty) and convertedcurrency_amt. A null or empty argument leaves
     * its column null.
     */
    private Object[] createExtraData(DynamicObject currency_s, BigDecimal converted_amt, Date createtime, String billno, String quotaField, Field[] fields){
        Object[] headData = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String fieldName = fields[i].getName();
            if ("billno".equals(fieldName) && !ObjectUtils.isEmpty(billno)) {
                headData[i] = billno;
            } else if ("createtime".equals(fieldName) && !ObjectUtils.isEmpty(createtime)) {
                headData[i] = createtime;
            } else if (quotaField.equals(fieldName) && !ObjectUtils.isEmpty(converted_amt)) {
                headData[i] = converted_amt;
            }
            // 币种
            if ("convertedcurrency_amt".equals(fieldName) && currency_s != null) {
                headData[i] = currency_s.getPkValue();
            }
        }
        return headData;
    }
}
