/*
 * Builds the detail rows of the credit quota journal report that is opened from summary report
 * cells. query first turns the report filter into a QFilter on ccm_journal and loads the matching
 * journals, newest first. It then branches on caltype_s. For CALAVAILABLE it puts a total quota
 * row and a temporary quota row in front and appends a computed available quota row. Otherwise it
 * appends a single total row when the journals run in only one direction. Extra rows are
 * 23-element arrays laid out in the column order of the journal select, and sumlevel tells them
 * apart: 0 journal, 1 total, 2 quota, 3 temporary quota, 4 available.
 */
package kd.scmc.ccm.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 额度扣减流水数据
 */
@SdkDeprecated
public class AnalyseDetailListDataRpt extends AbstractReportListDataPlugin {
	private static final Log logger = LogFactory.getLog(AnalyseSumListDataRpt.class);


	@Override
	public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
		// Exceptions are logged and rethrown unchanged, so the report framework still receives the
		// failure.
		try {

			// 准备查询信息
			QFilter filter = prepareQueryFilter(queryParam);

			// 流水查询
			DataSet dataSet = queryJournals(filter);

			//数据查询
			DataSet resultDataSet = null;
			
			//页面查询可用额度
			if ("CALAVAILABLE".equals(queryParam.getFilter().getString("caltype_s"))) {
				// The quota rows must exist before packageCompleteData runs, because it counts
				// rows with no direction towards the available amount.
				DataSet unionQuotaData = unionQuotaData(dataSet,queryParam);
				resultDataSet = packageCompleteData(queryParam,unionQuotaData);
			}else {
				
				//增减分组查询
				resultDataSet = packageSumData(queryParam, dataSet);
			}
			
			//返回数据
			return resultDataSet;
			
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}
	}

	/**
	 * 获取为查询流水准备的过滤条件
	 * 
	 * @param queryParam
	 * @return
	 */
	private QFilter prepareQueryFilter(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		Long scheme = filterInfo.getLong("scheme_s");
		// Scheme and quota type are always applied; bill, direction and dimension conditions are
		// added only when the filter carries values for them.
		QFilter qFilter = new QFilter("scheme", "=", scheme);
		//查询类型金额/数量
		qFilter.and(new QFilter("quotatype", "in", new String[] {"amount", "qty", "privilegeamt"}));
		// 单据
		List<String> billKeys = new LinkedList<>();
		DynamicObjectCollection bills = filterInfo.getDynamicObjectCollection("billkey_s");
		if (bills != null) {
			for (DynamicObject bill : bills) {
				billKeys.add(bill.getString("number"));
			}
		}
		// An empty bill selection adds no entitykey condition, so journals of every bill in the
		// scheme match.
		if (billKeys.size() > 0) {
			qFilter.and(new QFilter("entitykey", "in", billKeys));
		}
		//方向
		String direction = filterInfo.getString("direction_s");
		if(direction != null && !"".equals(direction)) {
			qFilter.and(new QFilter("direction", "=", direction));
		}

		// 用户可选择按多个维度项显示流水
		// 若方案未选择额度维度，则过滤条件为流水维度值=主档维度值，流水维度值通过维度角色字段反查主档id得到
		// 维度有几个角色维度，方案有几个角色字段有值，则过滤条件有几个

		// 维度值过滤条件
		String dimensionValue = filterInfo.getString("dimensionvalue_s");
		// A comma-separated list, as built by the summary report's queryDimensionValue, is matched
		// exactly against the journal dimension value, and the role-field conditions below are
		// then skipped.
		if(dimensionValue != null && !"".equals(dimensionValue)) {
			String[] dimensionValues = dimensionValue.split(",");
			qFilter.and(new QFilter("dimensionvalue", "in", dimensionValues));
		}else {
			// 维度与方案角色不同，流水显示维度值与方案粒度保持一致,取方案中维度与方案角色映射
			DynamicObject dimension = queryParam.getFilter().getDynamicObject("dimension_s");
			// Without a dimension no role conditions can be derived, so only the conditions built
			// so far are used.
			if (dimension==null) {
				return qFilter;
			}
					
			DimensionEntryFieldMapper roleFieldMapper = new DimensionEntryFieldMapper((Long) dimension.getPkValue());
			// 角色字段
			List<String> roleNumbers = roleFieldMapper.getRoleNumbers();
			for (String roleNumber : roleNumbers) {
				String roleFilterKey = roleFieldMapper.getRoleFilterKey(roleNumber);
				DynamicObjectCollection filterF7Coll = filterInfo.getDynamicObjectCollection(roleFilterKey);
				if (filterF7Coll != null && !filterF7Coll.isEmpty()) {
					//选择的值存在受集团管控的基础资料
					List<Long> f7Ids  = new ArrayList<>(filterF7Coll.size());
					// The type of the first selected object decides, for all selected objects,
					// whether masterid or id is read.
					DynamicProperty property = filterF7Coll.get(0).getDynamicObjectType().getProperty("masterid");
					String filterField = property==null?"id":"masterid";
					for (int j = 0; j < filterF7Coll.size(); j++) {
						f7Ids.add(filterF7Coll.get(j).getLong(filterField));
					}
					// Base data of the role is searched by that key, so with masterid every record
					// sharing a selected master id is found; their ids become the allowed values
					// of the journal role field.
					DynamicObjectCollection roleVaues = QueryServiceHelper.query(roleFieldMapper.getBaseDataKey(roleNumber), "id", new QFilter[]{new QFilter(filterField, "in", f7Ids)});
					Set<Long> roleIds = new HashSet<>(roleVaues.size());
						roleVaues.stream().forEach(roleVaue->roleIds.add(roleVaue.getLong("id")));
					// Each role with a selection adds its own and-condition, so a journal must
					// match every filtered role at once.
					qFilter.and(new QFilter(roleFieldMapper.getRoleFieldKey(roleNumber), "in", roleIds));
				}
			}
		}
		return qFilter;
	}
	
	/**
	 * 当查询可用额度时向流水中拼接总额度与临时额度
	 */
	private DataSet unionQuotaData(DataSet dataSet, ReportQueryParam queryParam) {
		// The two fixed rows are built on the journal row meta, so createExtraData's positions
		// line up with the journal columns. Because of the union order they come ahead of the
		// journals, and levels 2 and 3 mark them as total and temporary quota.
		FilterInfo filter = queryParam.getFilter();
		//获取数据类型
		RowMeta rowMeta = dataSet.getRowMeta();
		//数据集生成器
		DataSetBuilder createDataSetBuilder = Algo.create("ccm.AnalyseDetailListDataRpt.quota").createDataSetBuilder(rowMeta);
		//根据过滤条件获得的总额度
		BigDecimal quota = filter.getBigDecimal("quota_s");
		//根据过滤条件获得的临时额度
		BigDecimal tempQuota = filter.getBigDecimal("tempquota_s");
		//拼装总额度数据行
		createDataSetBuilder.append(createExtraData(quota,2));
		//拼装临时额度数据行
		createDataSetBuilder.append(createExtraData(tempQuota,3));
		//数据集
		DataSet build = createDataSetBuilder.build();
		//拼接数据集
		return build.union(dataSet);
	}
	
	/**
	 * 包装方案中间数据，增加汇总数据
	 * <p>规则：检查 流水数据中 是否已经具备 增加流水 （INCREASE）或者 减去流水（REDUCE），如果两种流水都具备，则不进行汇总；如果只具备其中一种，则进行对应类型的流水汇总。
	 * 
	 * @param dataSet
	 * @return
	 */
	private DataSet packageSumData(ReportQueryParam queryParam, DataSet dataSet) {
		//获取方案
		DynamicObject scheme = queryParam.getFilter().getDynamicObject("scheme_s");
		//获取控制方式
		String checkType = scheme.getDynamicObject("checktype").getString("number");
		//根据报表获取对应的方案mapper
		ReportRelatedChecktypeMapper rptMapper = new ReportRelatedChecktypeMapper("ccm_analyse_detail_rpt", checkType);
		//获取汇总字段
		List<String> sumFields = rptMapper.getRptSumFieldList();
		// select 字段列表
		List<String> selectFields = new LinkedList<>();
		//所有字段
		Field[] fields = dataSet.getRowMeta().getFields();
		//是否有增加流水
		boolean hasIncJournal = false;
		//是否有扣减流水
		boolean hasReduce = false;
		//检查流水中 是否有增加或扣减
		for (Row row : dataSet.copy()) {
			// The scan runs over a copy so that the original data set can still be grouped and
			// unioned afterwards. Rows whose direction is neither INCREASE nor REDUCE change
			// neither flag.
			if ("INCREASE".equals(row.getString("direction"))) {
				hasIncJournal = true;
			} else if ("REDUCE".equals(row.getString("direction"))) {
				hasReduce = true;
			}
			//同时存在时直接返回，不进行汇总
			if (hasIncJournal && hasReduce) {
				// With both directions present the journals are returned as they are, with no
				// total row.
				return dataSet;
			}
		}

		// 还未具备汇总条件，继续执行汇总记录包装
		for (Field field : fields) {
			// The select list follows the original field order so that the total row has the same
			// columns as the journals for the union. Columns that are not summed become NULL, and
			// sumlevel is forced to 1.
			if ("sumlevel".equals(field.getName())) {
				// 汇总行，汇总字段
				selectFields.add("1 as sumlevel");
			} else if (sumFields.contains(field.getName())) {
				// 汇总字段
				selectFields.add(field.getName());
			} else {
				// 非汇总字段为空
				selectFields.add("NULL as " + field.getName());
			}
		}

		// 设定groupby字段
		GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[] { "sumlevel" });
		// Every journal row carries sumlevel 0, so grouping by it yields one row holding the total
		// of each sum field. For example, two REDUCE rows of 100 and 50 give a single total row of
		// 150.
		for (String sumField : sumFields) {
			groupbyDataSet = groupbyDataSet.sum(sumField);
		}
		
		//完成汇总流水数据集合
		DataSet sumDataSet = groupbyDataSet.finish();
		sumDataSet = sumDataSet.select(String.join(",", selectFields));
		// The total row is placed after the journal rows.
		dataSet = dataSet.union(sumDataSet);
		
		return dataSet;
	}
	
	/**
	 * 根据增加流水与扣减流水计算可用额度，并拼接可用额度数据行
	 * 
	 * @param dataSet
	 * @return
	 */
	private DataSet packageCompleteData(ReportQueryParam queryParam, DataSet dataSet) {
		//获取方案
		DynamicObject scheme = queryParam.getFilter().getDynamicObject("scheme_s");
		//获取控制方式
		String checkType = scheme.getDynamicObject("checktype").getString("number");
		//获取方案对应字段的字段编码
		ReportField reportField = new ReportField();
		// The column read below is converted_ followed by this mark, so the mark has to match one
		// of the converted column aliases of the journal query.
		String relationMark = reportField.getRelationMark(checkType);
		//增加流水总和
		BigDecimal minuend = BigDecimal.ZERO;
		//扣减流水总和
		BigDecimal subtrahend = BigDecimal.ZERO;
		// The scan uses a copy so that the data set can still be unioned with the available quota
		// row, which is appended at level 4 after all other rows.
		for (Row row : dataSet.copy()) {
			// Rows with no direction, which are the quota and temporary quota rows added by
			// unionQuotaData, count as increases. For example, quota 1000, temporary quota 200,
			// increases 50 and reductions 300 give an available quota of 1000 + 200 + 50 - 300 =
			// 950.
			if ("INCREASE".equals(row.getString("direction")) || ObjectUtils.isEmpty(row.getString("direction"))) {
				minuend = minuend.add(row.getBigDecimal("converted_" + relationMark));
			} else if ("REDUCE".equals(row.getString("direction"))) {
				subtrahend = subtrahend.add(row.getBigDecimal("converted_" + relationMark));
			}
		}
	
		//可用额度
		BigDecimal availableQuota = minuend.subtract(subtrahend);
		//获取数据类型
		RowMeta rowMeta = dataSet.getRowMeta();
		//数据集生成器
		DataSetBuilder createDataSetBuilder = Algo.create("ccm.AnalyseDetailListDataRpt.availableQuota").createDataSetBuilder(rowMeta);
		//拼装可用额度数据行
		createDataSetBuilder.append(createExtraData(availableQuota,4));
		//数据集
		DataSet build = createDataSetBuilder.build();
		//拼接数据集
		return dataSet.union(build);
	}
	
	/**
	 * 执行查询
	 * 
	 * @param filter
	 * @return
	 */
	public DataSet queryJournals(QFilter filter) {
		// amount, unit and originalamount are aliased several times, so the _amt, _qty and _tpze
		// columns all hold the same journal values. The constant 0 sumlevel marks every journal as
		// a detail row, and the result is ordered by creation time, newest first.
		DataSet dataSet = QueryServiceHelper.queryDataSet("ccm.analyseDetailListDataRpt.query",
				"ccm_journal",
				"scheme,dimensionvalue,quotatype,originalunit originalcurrency_amt,originalamount original_amt,unit convertedcurrency_amt,amount converted_amt,billno,entitykey billkey,billid,op,action,direction,createtime,createtime as createtimerpt,creator,0 sumlevel,amount converted_qty,unit measureunit_qty,amount converted_tpze,originalamount original_tpze,originalunit originalcurrency_tpze,unit convertedcurrency_tpze"
				, filter.toArray(), null);
		
		//按创建时间倒序返回
		return dataSet.orderBy(new String[] {"createtime desc"});
	}
	
	
	/**
	 * 生成一条固定结果行
	 * @return
	 */
	public Object[] createExtraData (BigDecimal quota,int level) {
			// The 23 slots match the column count of the journal select. Index 6 is converted_amt,
			// 16 is sumlevel, 17 is converted_qty and 19 is converted_tpze, so the amount appears
			// under every converted column. All other columns, direction included, stay null.
			Object[] headData = new Object[23]; 
			headData[6] = quota;
			headData[16] = level;
			headData[17] = quota;
			headData[19] = quota;
			return headData;
	}
}
