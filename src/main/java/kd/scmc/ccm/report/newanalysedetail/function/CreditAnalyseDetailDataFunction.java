/*
 * Folds one group of credit journal rows into one output row per create-bill id and sets the
 * occupied amount on each. Rows are first split into NORMAL journals and all others, which are
 * handled as release journals. NORMAL rows are summed into a map keyed by createbillid as update
 * or close amounts, each in original currency and in converted currency. Release rows then add
 * released amounts to the map row whose key equals their own billid, and add their bill number to
 * the row for their createbillid. Finally each map row gets occupied = update − release − close
 * and is emitted.
 */
package kd.scmc.ccm.report.newanalysedetail.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.scmc.ccm.common.util.CommonUtils;

/**
 * 信用分析明细数据的分组归并函数
 */
public
class CreditAnalyseDetailDataFunction extends GroupReduceFunction {
    // 日志类型
    private static final String JOURNAL_TYPE_NORMAL = "NORMAL";
    /**
     * This value is never compared: any journal type other than NORMAL, null included, goes to the
     * release list.
     */
    private static final String JOURNAL_TYPE_RELEASE = "RELEASE";

    // 动作类型
    private static final String ACTION_UPDATE = "UPDATE";
    private static final String ACTION_CLOSE = "CLOSE";
    private static final String ACTION_ADJUST = "ADJUST";

    // 方向增减
    private static final String DIRECTION_REDUCE = "REDUCE";
    private static final String DIRECTION_INCREASE = "INCREASE";

    @ Override
    public
    RowMeta getResultRowMeta(){
        // Output rows reuse the input layout, so the amount columns, srcbillkey and srcbillno must
        // already exist on every source row.
        return getSourceRowMeta();
    }

    @ Override
    public
    void reduce( Iterable < RowX > iter, Collector collector ){
        Iterator < RowX > iterator = iter.iterator();
        RowMeta rowMeta = getSourceRowMeta();

        // 以单据的唯一标识为key，记录单据的信息
        Map < Long,RowX > dataMap = new HashMap < >( 16 );

        // Two lists are kept because all NORMAL rows must be folded into the map before any
        // release row looks up its target.
        List < RowX > nomalDataList = new ArrayList <>( 16 );
        List < RowX > releaseDataList = new ArrayList <>( 16 );

        // 获取属性的字段索引，避免使用字段名称，提高性能
        int journalTypeIndex = rowMeta.getFieldIndex( "journaltype" );
        int actionIndex = rowMeta.getFieldIndex( "action" );
        int directionIndex = rowMeta.getFieldIndex( "direction" );

        // 在制原币金额
        int originalAmountIndex = rowMeta.getFieldIndex( "originalamount" );
        // 在制本位币金额
        int amountIndex = rowMeta.getFieldIndex( "amount" );

        int billIdIndex = rowMeta.getFieldIndex( "billid" );
        int billNoIndex = rowMeta.getFieldIndex( "billno" );
        int createBillIdIndex = rowMeta.getFieldIndex( "createbillid" );
        // The index returned here is discarded, so this lookup has no effect on the output.
        rowMeta.getFieldIndex( "createentitykey" );
        int billKeyIndex = rowMeta.getFieldIndex( "billkey" );
        int srcBillKeyIndex = rowMeta.getFieldIndex( "srcbillkey" );
        int srcBillNoIndex = rowMeta.getFieldIndex( "srcbillno" );
        int updateAmtIndex = rowMeta.getFieldIndex( "updateamt" );
        int updateAmtCovertIndex = rowMeta.getFieldIndex( "updateamt_converted" );
        int releaseAmtIndex = rowMeta.getFieldIndex( "releaseamt" );
        int releaseAmtCovertIndex = rowMeta.getFieldIndex( "releaseamt_converted" );
        int closeAmtIndex = rowMeta.getFieldIndex( "closeamt" );
        int closeAmtCovertIndex = rowMeta.getFieldIndex( "closeamt_converted" );
        int occupyAmtIndex = rowMeta.getFieldIndex( "occupyamt" );
        int occupyAmtCovertIndex = rowMeta.getFieldIndex( "occupyamt_converted" );

        // 筛选数据，把日志分成日志类型为正常跟日志为释放的
        while ( iterator.hasNext() ){
            RowX row = iterator.next();
            // 获取日志类型的字段值
            String journalType = row.getString( journalTypeIndex );

            // equalsIgnoreCase is null-safe, so a row with a null journal type lands in the
            // release list.
            if( JOURNAL_TYPE_NORMAL.equalsIgnoreCase( journalType ) ){
                nomalDataList.add( row );
            }else{
                releaseDataList.add( row );
            }
        }

        // 按创建单据汇总更新金额与关闭金额
        nomalDataList.stream().forEach( row -> {
            String action = row.getString( actionIndex );
            Long createBillId = row.getLong( createBillIdIndex );
            // 获取日志方向
            String direction = row.getString( directionIndex );
            // 获取在制原币金额
            BigDecimal originalAmount = Optional.ofNullable( row.getBigDecimal( originalAmountIndex ) ).orElse(
                    BigDecimal.ZERO );
            // 在制本位币金额
            BigDecimal amount = Optional.ofNullable( row.getBigDecimal( amountIndex ) ).orElse( BigDecimal.ZERO );

            // The first NORMAL row for a create-bill id becomes the accumulator, and it is itself
            // mutated and emitted. Later rows with the same id add only amounts; their other
            // fields are dropped. Sums start from the amounts already stored on that first row.
            // HashMap accepts a null key, so rows with a null createbillid share one accumulator.
            RowX rowX = dataMap.computeIfAbsent( createBillId, k -> row );
            // For CLOSE, INCREASE adds and any other direction subtracts. Starting from zero,
            // INCREASE 100 then REDUCE 30 gives closeamt 70.
            if( ACTION_CLOSE.equalsIgnoreCase( action ) ){
                BigDecimal closeAmt = Optional.ofNullable( rowX.getBigDecimal( closeAmtIndex ) ).orElse( BigDecimal.ZERO );
                BigDecimal closeAmtCovert = Optional.ofNullable( rowX.getBigDecimal( closeAmtCovertIndex ) )
                        .orElse( BigDecimal.ZERO );

                if( DIRECTION_INCREASE.equalsIgnoreCase( direction ) ){
                    rowX.set( closeAmtIndex, closeAmt.add( originalAmount ) );
                    rowX.set( closeAmtCovertIndex, closeAmtCovert.add( amount ) );
                }else{
                    rowX.set( closeAmtIndex, closeAmt.subtract( originalAmount ) );
                    rowX.set( closeAmtCovertIndex, closeAmtCovert.subtract( amount ) );
                }

            }else{
                BigDecimal updateAmt = Optional.ofNullable( rowX.getBigDecimal( updateAmtIndex ) ).orElse( BigDecimal.ZERO );
                BigDecimal updateAmtCovert = Optional.ofNullable( rowX.getBigDecimal( updateAmtCovertIndex ) )
                        .orElse( BigDecimal.ZERO );

                // For every action except CLOSE, including UPDATE and ADJUST, REDUCE adds and any
                // other direction subtracts. Starting from zero, REDUCE 500 then INCREASE 200
                // gives updateamt 300.
                if( DIRECTION_REDUCE.equalsIgnoreCase( direction ) ){
                    rowX.set( updateAmtIndex, updateAmt.add( originalAmount ) );
                    rowX.set( updateAmtCovertIndex, updateAmtCovert.add( amount ) );
                }else{
                    rowX.set( updateAmtIndex, updateAmt.subtract( originalAmount ) );
                    rowX.set( updateAmtCovertIndex, updateAmtCovert.subtract( amount ) );
                }
            }

        } );

        releaseDataList.stream().forEach( row -> {
            // 获取本单的 id
            Long billId = row.getLong( billIdIndex );
            String billKey = row.getString( billKeyIndex );
            String billNo = row.getString( billNoIndex );
            // 获取创建的单据 id
            Long createBillId = row.getLong( createBillIdIndex );
            // 获取在制原币金额
            BigDecimal originalAmount = Optional.ofNullable( row.getBigDecimal( originalAmountIndex ) ).orElse(
                    BigDecimal.ZERO );
            // 在制本位币金额
            BigDecimal amount = Optional.ofNullable( row.getBigDecimal( amountIndex ) ).orElse( BigDecimal.ZERO );
            // The lookup uses this row's own billid, not its createbillid. If no NORMAL row had
            // that id as its create-bill id, the release row is ignored completely, including the
            // source bill number step below.
            RowX secRowX = dataMap.get( billId );
            // 获取日志方向
            String direction = row.getString( directionIndex );
            if( secRowX != null ){
                // 该单据的已释放的原币金额
                BigDecimal releaseAmt = Optional.ofNullable( secRowX.getBigDecimal( releaseAmtIndex ) ).orElse(
                        BigDecimal.ZERO );
                // 该单据的已释放的本位币金额
                BigDecimal releaseAmtCovert = Optional.ofNullable( secRowX.getBigDecimal( releaseAmtCovertIndex ) )
                        .orElse( BigDecimal.ZERO );
                // INCREASE adds to the released totals and any other direction subtracts, the same
                // sign rule as CLOSE.
                if( DIRECTION_INCREASE.equalsIgnoreCase( direction ) ){
                    // 释放原币金额
                    secRowX.set( releaseAmtIndex, releaseAmt.add( originalAmount ) );
                    // 释放本位币金额
                    secRowX.set( releaseAmtCovertIndex, releaseAmtCovert.add( amount ) );
                }else{
                    secRowX.set( releaseAmtIndex, releaseAmt.subtract( originalAmount ) );
                    secRowX.set( releaseAmtCovertIndex, releaseAmtCovert.subtract( amount ) );
                }

                // This second lookup uses the create-bill id, so it may return the same
                // accumulator as secRowX or a different one.
                RowX rowX = dataMap.get( createBillId );
                if( rowX != null ){
                    // srcbillkey is overwritten by each matching release row, so the last one
                    // processed wins.
                    rowX.set( srcBillKeyIndex, billKey );
                    String srcBillNo = rowX.getString( srcBillNoIndex );
                    // srcbillno is a comma-joined list of distinct bill numbers. Empty "" plus B1
                    // gives "B1". Adding B2 then gives "B1,B2". Adding B1 again leaves the value
                    // unchanged.
                    if( CommonUtils.isNull( srcBillNo ) ){
                        rowX.set( srcBillNoIndex, billNo );
                    }else{
                        List < String > srcBillNoList = getStrArrayList( srcBillNo );
                        if( !CommonUtils.isNull( srcBillNoList ) && !srcBillNoList.contains( billNo ) ){
                            srcBillNoList.add( billNo );
                            rowX.set( srcBillNoIndex, String.join( ",", srcBillNoList ) );
                        }
                    }
                }
            }

        } );

        // Only map accumulators are emitted, so a group that holds only release rows yields no
        // output.
        if( dataMap.size() > 0 ){
            for( Map.Entry < Long,RowX > entry : dataMap.entrySet() ){
                RowX row = entry.getValue();

                BigDecimal updateAmt = Optional.ofNullable( row.getBigDecimal( updateAmtIndex ) ).orElse( BigDecimal.ZERO );
                BigDecimal updateAmtCovert = Optional.ofNullable( row.getBigDecimal( updateAmtCovertIndex ) )
                        .orElse( BigDecimal.ZERO );

                BigDecimal releaseAmt = Optional.ofNullable( row.getBigDecimal( releaseAmtIndex ) ).orElse( BigDecimal.ZERO );
                BigDecimal releaseAmtCovert = Optional.ofNullable( row.getBigDecimal( releaseAmtCovertIndex ) )
                        .orElse( BigDecimal.ZERO );

                BigDecimal closeAmt = Optional.ofNullable( row.getBigDecimal( closeAmtIndex ) ).orElse( BigDecimal.ZERO );
                BigDecimal closeAmtCovert = Optional.ofNullable( row.getBigDecimal( closeAmtCovertIndex ) )
                        .orElse( BigDecimal.ZERO );

                // Worked example: updateamt 300, releaseamt 100 and closeamt 70 give occupyamt
                // 130. The converted columns are computed the same way from their own sums.
                row.set( occupyAmtIndex, updateAmt.subtract( releaseAmt ).subtract( closeAmt ) );
                row.set( occupyAmtCovertIndex, updateAmtCovert.subtract( releaseAmtCovert ).subtract( closeAmtCovert ) );

                // The emitted row is the mutated first NORMAL row, so fields other than the
                // computed ones come from that row.
                collector.collect( row );
            }
        }

    }

    /**
     * Splits the stored srcbillno on commas with no trimming. String.split drops trailing empty
     * pieces but keeps inner ones. A null or blank input gives an empty list, which can still be
     * added to.
     */
    private
    List < String > getStrArrayList( String str ){
        List < String > strlist = new ArrayList <>( 1 );
        if( str == null || StringUtils.isBlank( str ) ){
            return strlist;
        } else{
            String[] split = str.split( "," );
            for( String splitStr : split ){
                strlist.add( splitStr );
            }
            return strlist;
        }
    }

}
