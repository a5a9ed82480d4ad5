/*
 * Reduces each group of detail rows, replacing each billop code with a display name looked up from
 * op_entity_mapping. With a blank checkType the rows are only renamed and passed on in their
 * original order. With a checkType, the converted column for that type is totalled by direction
 * across the group, and the RPTLogic.BILLNO_AVAILABLE row is held back and emitted last with the
 * net. Column positions come from indexMap for billop and billkey and from the RowMeta for the
 * other columns. Both are built from the same metadata.
 */
package kd.scmc.ccm.report.analysedetail.function;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ccm.report.ReportField;
import kd.scmc.ccm.report.analysedetail.RPTLogic;

/**
 * Group reducer for the detail report. Every row has its billop code replaced by a display name.
 * When checkType is set, it also sums converted amounts by direction and writes the net into the
 * RPTLogic.BILLNO_AVAILABLE row.
 */
public class AnalyseDetailDataFunction extends GroupReduceFunction {

    private RowMeta rowMeta;

    private Map<String, Integer> indexMap;

    private String checkType;

    private  Map<String,String> op_entity_mapping;

    public AnalyseDetailDataFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        // indexMap maps each column name to its position; if a name repeats, the later position
        // wins.
        Field[] fields = rowMeta.getFields();
        if (indexMap == null) {
            indexMap = new HashMap<>(fields.length);
        }
        for (int i = 0; i < fields.length; i++) {

            indexMap.put(fields[i].getName(), i);
        }
    }

    public AnalyseDetailDataFunction(RowMeta rowMeta,String checkType) {
        this(rowMeta);
        this.checkType = checkType;
    }


    public AnalyseDetailDataFunction(RowMeta rowMeta,String checkType,  Map<String,String> op_entity_mapping){
        this(rowMeta,checkType);
        this.op_entity_mapping = op_entity_mapping;
    }
    /**
     * 汇总计算每个组的可用额度
     */
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {

        Iterator<RowX> iterator = iterable.iterator();

        if(StringUtils.isBlank(checkType)){
            // 原始额度
            while (iterator.hasNext()) {
                RowX row = iterator.next();
                // 赋值单据操作显示名称
                Integer billOpIndex = indexMap.get("billop");
                Integer billKeyIndex = indexMap.get("billkey");
                if (null != billOpIndex && null!=billKeyIndex) {
                    String entity = row.getString(billKeyIndex);
                    if(StringUtils.isNotBlank(entity)){
                        String op = row.getString(billOpIndex);
                        // The lookup key is the billkey value followed directly by the billop
                        // value, with no separator; a missing or blank entry writes the raw op
                        // code back unchanged.
                        String opDisplayName = op_entity_mapping.get(entity+op);
                        if(StringUtils.isNotBlank(opDisplayName)){
                            row.set(billOpIndex, opDisplayName);
                        }else{
                            row.set(billOpIndex, op);
                        }
                    }

                }
                collector.collect(row);

            }
        }else{

            RowX totalSumRow = null;
            // This local shadows the field but holds the same RowMeta, so getFieldIndex here and
            // indexMap agree on positions.
            RowMeta rowMeta = getResultRowMeta();
            ReportField reportField = new ReportField();
            String relationMark = reportField.getRelationMark(checkType);
            // 原币金额(加)
            BigDecimal minuend_original = BigDecimal.ZERO;

            // 原币金额(减)
            BigDecimal subtrahend_original = BigDecimal.ZERO;

            // 转币金额(加)
            BigDecimal minuend_converted = BigDecimal.ZERO;

            // 转币金额(减)
            BigDecimal subtrahend_converted = BigDecimal.ZERO;
            while (iterator.hasNext()) {
                RowX row = iterator.next();
                // 赋值单据操作显示名称

                Integer billOpIndex = indexMap.get("billop");
                Integer billKeyIndex = indexMap.get("billkey");
                if (null != billOpIndex && null!=billKeyIndex) {
                    String entity = row.getString(billKeyIndex);
                    if(StringUtils.isNotBlank(entity)){
                        String op = row.getString(billOpIndex);
                        String opDisplayName = op_entity_mapping.get(entity+op);
                        if(StringUtils.isNotBlank(opDisplayName)){
                            row.set(billOpIndex, opDisplayName);
                        }else{
                            row.set(billOpIndex, op);
                        }
                    }

                }
                String direction = row.getString(rowMeta.getFieldIndex("direction"));

                // 转币金额
                BigDecimal converted_amt = row.getBigDecimal(rowMeta.getFieldIndex("converted_"+relationMark));

                // 单据编号
                String billno = row.getString(rowMeta.getFieldIndex("billno"));

                if (!RPTLogic.BILLNO_QUOTA.equals(billno) || !RPTLogic.BILLNO_TEMPQUOTA.equals(billno)
                        || !RPTLogic.BILLNO_AVAILABLE.equals(billno)) {
                    // An INCREASE or empty direction adds to the increase total and REDUCE adds to
                    // the decrease total; any other direction is ignored. Example: rows of 100
                    // INCREASE, 30 REDUCE and 20 with no direction give 120 minus 30, so the
                    // available row gets 90.
                    if (("INCREASE".equals(direction)) || ObjectUtils.isEmpty(direction)) {
                        minuend_converted = minuend_converted.add(converted_amt);
                    } else if ("REDUCE".equals(direction)) {
                        subtrahend_converted = subtrahend_converted.add(converted_amt);
                    }
                }
                // The available row is kept aside instead of collected, so it is emitted once,
                // after every other row of the group.
                if(RPTLogic.BILLNO_AVAILABLE.equals(billno)){
                    totalSumRow = row;
                    continue;
                }
                collector.collect(row);
            }
            // 可用额度
            BigDecimal availableQuota_converted = minuend_converted.subtract(subtrahend_converted);
            // The held-back row's converted value is overwritten with the net, replacing the zero
            // that AddCusRollupDataXTransform put there.
            totalSumRow.set(rowMeta.getFieldIndex("converted_"+relationMark),availableQuota_converted);
            collector.collect(totalSumRow);
        }

    }


    /**
     * Returns the input RowMeta. reduce only sets columns that already exist, so the output schema
     * matches the input.
     */
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
}
