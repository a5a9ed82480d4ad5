/*
 * Customizes the quota item detail report built on the journal source. It narrows the journal
 * query with filters taken from the report parameters and sets key columns and role captions from
 * the selected control dimension. It also regroups the shown currency columns and registers data
 * transforms. After grouping, rows are reduced by AnalyseDetailDataFunction with a map of
 * operation display names and then sorted. When the calculation type is available balance, a
 * custom rollup transform is added after union and the standard sum plans are cleared.
 */
package kd.scmc.ccm.report.analysedetail;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.common.util.MetadataUtils;
import kd.scmc.ccm.report.analysedetail.function.AddCusRollupDataXTransform;
import kd.scmc.ccm.report.analysedetail.function.AnalyseDetailDataFunction;

/**
 * 额度条目明细表
 */
public class AnalyseDetailReportHandle implements IReportDataHandle {
    
    /**
     * Set by buildShowColumn for the current dimension and read only there; setupCtx and
     * getFilters build their own mappers.
     */
    private DimensionEntryFieldMapper fieldMapper;
    
    // 查询后排序字段 "createtime","role0","role1"...
    private static String [] orderByFields = new String[]{"createtime","role0","role1","role2","role3","billkey","billno","scheme"};

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        Map<String, Object> params = ctx.getParams();
        // Built once, and the same QFilter objects are ANDed into every ccm_journal block.
        List<QFilter> filters = getFilters(params);
        for (SrcBlockConf srcBlockConf : blockCollector) {
            String srcEntity = srcBlockConf.getSrcEntity();
            if ("ccm_journal".equalsIgnoreCase(srcEntity)) {
                QFilter dataFs = srcBlockConf.getDataFs();
                if (dataFs == null) {
                    // A 1=1 filter gives a base to AND onto when the block has no data filter of
                    // its own.
                    dataFs = QFilter.of("1=1", new Object[0]);
                }
                for (QFilter filter : filters) {
                    dataFs.and(filter);
                }
                srcBlockConf.setDataFs(dataFs);
            }
        }
    }

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        //展示单据id，用于穿透至具体的单据。
        ctx.getShowKeyCols().add("billid");
        //在汇总行保留单据编号
        if (ctx.getSumKeyCols() != null && !ctx.getSumKeyCols().isEmpty() && ctx.getSumKeyCols().contains("billno") ){
            // billid and billkey go into both the grouping keys and the count keys, so a subtotal
            // row grouped by bill number still carries the bill's id and entity key.
            ctx.getSumKeyCols().add("billid");
            ctx.getSumKeyCols4Count().add("billid");
            ctx.getSumKeyCols().add("billkey");
            ctx.getSumKeyCols4Count().add("billkey");
        }
            
        // The dimension parameter is cast and dereferenced with no null check, so setupCtx
        // requires it.
        DynamicObject dimension = (DynamicObject)ctx.getParam("dimension");
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        List<String> roleFieldKeys = fieldMapper.getRoleFieldKeys();
        List<BigTableColConf> colConfs = ctx.getReportConf().getBigTableColConf();
        for (BigTableColConf colConf : colConfs) {
            // Big-table columns whose key is one of the dimension's role field keys get that
            // role's localized display name as their header.
            if (roleFieldKeys.contains(colConf.getCol())) {
                colConf.setColName(fieldMapper.getRoleDisplayName(colConf.getCol()).getLocaleValue());
            }
        }
    }
    
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        DynamicObject dimension = (DynamicObject)ctx.getParam("dimension");
        fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        // Every column is cast to ReportColumn here, so cols must not yet contain groups; the
        // currency groups are built only after this pass.
        cols.stream().forEach(d -> {
            //根据转换规则,处理基础档案字段
            if (((ReportColumn)d).getFieldKey().endsWith("_s")) {
                ((ReportColumn)d).setFieldType("basedata");
                // The role key is the text before the first underscore, so role0_s gives role0,
                // which supplies both the caption and the referenced basedata type.
                d.setCaption(fieldMapper.getRoleDisplayName(
                        ((ReportColumn)d).getFieldKey().substring(0, ((ReportColumn)d).getFieldKey().indexOf('_'))));
                ((ReportColumn)d).setRefBasedataProp(
                        fieldMapper.getFieldBaseDataKey(((ReportColumn)d).getFieldKey().substring(0, ((ReportColumn)d).getFieldKey().indexOf('_'))));
            }
            // Any caption containing a dot is replaced by the same text with all dots removed.
            if (d.getCaption().getLocaleValue() != null && d.getCaption().getLocaleValue().contains(".")) {
                d.setCaption(new LocaleString(d.getCaption().getLocaleValue().replace(".", "")));
            }
        });
        // Each call moves the matching currency and amount columns into a new group; groups go to
        // the end of the list, and a null group, meaning neither column exists, is skipped.
        ReportColumnGroup original_amt_group = buildReportColumnGroup(cols, "original_currency" ,"originalcurrency_amt","original_amt");
        ReportColumnGroup converted_amt_group = buildReportColumnGroup(cols, "converted_currency" ,"convertedcurrency_amt","converted_amt");
        if (original_amt_group != null) {
            cols.add(cols.size(), original_amt_group);
        }
        if (converted_amt_group != null) {
            cols.add(cols.size(), converted_amt_group);
        }
        return cols;
    }
    @Override
    public void transFormAfterGroup(final List<IDataXTransform> transCollector, final ReportDataCtx ctx) {
        // Runs once when the transforms are registered, before any data is transformed, and reads
        // every distinct entity key and operation pair in the journal table, skipping pairs with
        // an empty side; the map key is the entity key followed directly by the operation.
        final Map<String, String> op_entity_mapping = DB.query(new DBRoute("scm"), "SELECT DISTINCT fentitykey,fop  FROM t_ccm_journal", null, new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet resultSet) throws Exception {
                Map<String, String> map = new HashMap<>();
                while (resultSet.next()) {
                    String fentitykey = resultSet.getString("fentitykey");
                    String fop = resultSet.getString("fop");
                    if (StringUtils.isNotEmpty(fentitykey) && StringUtils.isNotEmpty(fop)) {
                        String opDisplayName = MetadataUtils.getOpDisplayName(fentitykey, fop);
                        map.put(fentitykey + fop, opDisplayName);
                    }
                }
                return map;
            }
        });
        transCollector.add(new IDataXTransform() {
            public DataSetX doTransform(DataSetX srcData) {
                String checkType = null;
                // Only in available-balance mode is the check type number read from the schema_s
                // filter; otherwise null is passed to the reduce function.
                if (RPTLogic.needCusRollup(ctx)) {
                    // In that mode schema_s and its checktype must both be set, since they are
                    // dereferenced directly.
                    DynamicObject scheme = ctx.getQueryParam().getFilter().getDynamicObject("schema_s");
                    checkType = scheme.getDynamicObject("checktype").getString("number");
                }
                return srcData.reduceGroup(new AnalyseDetailDataFunction(srcData.getRowMeta(), checkType, op_entity_mapping));
            }
        });

        // Registered after the reduce transform, so sorting runs on the reduced rows.
        transCollector.add(new IDataXTransform() {
            public DataSetX doTransform(DataSetX srcData) {
                RowMeta rptRowMeta = srcData.getRowMeta();
                Field[] rptFields = rptRowMeta.getFields();
                // Name-to-index map of the current row meta, used only to test which sort fields
                // exist.
                Map<String, Integer> rptIndexMap = new HashMap(rptFields.length);
                for (int i = 0; i < rptFields.length; i++) {
                    rptIndexMap.put(rptFields[i].getName(), i);
                }
                List<String> orderBys = new ArrayList<>(orderByFields.length);
                for (String orderByField : orderByFields) {
                	if (rptIndexMap.get(orderByField) != null) {
                		if ("createtime".equals(orderByField)) {
                			orderBys.add("createtime desc");
                		} else {
                			orderBys.add(orderByField);
                		}
					}
                }
                // With every candidate present the order is createtime desc, role0, role1, role2,
                // role3, billkey, billno, scheme; absent fields are dropped, and with none present
                // orderBy gets an empty array.
                return srcData.orderBy(orderBys.toArray(new String[0]));
            }
        });
    }

    /**
     * A null parameter map yields no filters; otherwise the quota type filter is always added, and
     * the scheme, bill type, direction and role filters are added only when their parameter has a
     * value.
     */
    private List<QFilter> getFilters(Map<String, Object> filterInfo) {
        List<QFilter> filters = new ArrayList<>();
        if (filterInfo == null) {
            return filters;
        }
        DynamicObject scheme = (DynamicObject)filterInfo.get("scheme");
        if (scheme != null) {
            QFilter schemeFilter = new QFilter("scheme", "=", scheme.getPkValue());
            filters.add(schemeFilter);
        }
        // 超标准额度占用日志只能查询额度,特批和数量
        filters.add(new QFilter("quotatype", "in", new String[]{"amount","qty","privilegeamt"}));
        // 单据
        List<String> billKeys = new LinkedList<>();
        DynamicObjectCollection bills = (DynamicObjectCollection)filterInfo.get("bills");
        if (bills != null) {
            for (DynamicObject bill : bills) {
                // Each selected bill entry holds an entity key in fbasedataid.id, and these keys
                // are matched against the journal's entitykey.
                billKeys.add(bill.getString("fbasedataid.id"));
            }
        }
        if (billKeys.size() > 0) {
            filters.add(new QFilter("entitykey", "in", billKeys));
        }
        // 方向
        String direction = (String)filterInfo.get("direction");
        // Both null and the empty string mean no direction filter.
        if (direction != null && !"".equals(direction)) {
            filters.add(new QFilter("direction", "=", direction));
        }
        DynamicObject dimension = (DynamicObject)filterInfo.get("dimension");
        if (dimension != null) {
            // The dimension's primary key must be a Long for this cast.
            DimensionEntryFieldMapper roleFieldMapper = new DimensionEntryFieldMapper((Long)dimension.getPkValue());
            List<String> roleNumbers = roleFieldMapper.getRoleNumbers();
            // 根据role基础数据类型转化为真实id,日志中保存的reole取的是最新版本id
            for (String roleNumber : roleNumbers) {
                // The parameter stored under the role's field key must hold a List<Long> of
                // selected ids.
                List<Long> roleIds = (List<Long>)filterInfo.get(roleFieldMapper.getRoleFieldKey(roleNumber));
                // 未选择该角色时不过滤
                if (roleIds == null || roleIds.isEmpty()) {
                    continue;
                }
                MainEntityType meta = MetadataServiceHelper.getDataEntityType(roleFieldMapper.getBaseDataKey(roleNumber));
                // For basedata types with a masterid property, the selected ids are queried and
                // replaced by their masterid values, with duplicates collapsing in the set; if no
                // rows come back, that role adds no filter.
                if (meta.getProperty("masterid") != null) {
                    List<Long> f7Ids = new ArrayList<Long>();
                    f7Ids.addAll(roleIds);
                    DynamicObjectCollection roleVaues = QueryServiceHelper.query(roleFieldMapper.getBaseDataKey(roleNumber),"id,masterid",
                            new QFilter[] {new QFilter("id","in",f7Ids)});
                    Set<Long> realRoleIds = new HashSet<>(roleVaues.size());
                    roleVaues.stream().forEach(roleVaue -> {
                        realRoleIds.add(roleVaue.getLong("masterid"));
                    });
                    if (!realRoleIds.isEmpty()) {
                        filters.add(new QFilter(roleFieldMapper.getRoleFieldKey(roleNumber), "in", realRoleIds));
                    }
                } else {
                    if (roleIds != null && !roleIds.isEmpty()) {
                        filters.add(new QFilter(roleFieldMapper.getRoleFieldKey(roleNumber), "in", roleIds));
                    }
                }
            }
        }
        return filters;
    }

    private void buildDimensionColumnGroup(List<AbstractReportColumn> cols) {
        ReportColumnGroup group = new ReportColumnGroup();
        group.setFieldKey("dimension_group");
        group.setCaption(new LocaleString(ResManager.loadKDString("信用控制维度","AnalyseDetailReportHandle_2", "scmc-ccm-report", new Object[0])));
        // 获取所有字段key为 role
        List<AbstractReportColumn> roleCols = cols.stream().filter(d -> ((ReportColumn)d).getFieldKey().startsWith("role")).collect(Collectors.toList());
        // 单列分组也显示列名行
        roleCols.stream().forEach(d -> d.setHideSingleColumnRow(false));
        // 所有角色列从原有的中先移除
        cols.removeAll(roleCols);
        // role列中得到角色编码列
        List<AbstractReportColumn> numberCols = roleCols.stream().filter(d -> d.getCaption().getLocaleValue().endsWith(ResManager.loadKDString("编码","AnalyseDetailReportHandle_3", "scmc-ccm-report", new Object[0]))).collect(Collectors.toList());
        // roleCols移除所有角色编码列
        roleCols.removeAll(numberCols);
        // roleCols每隔两个位置放入一个编码列
        int index = 0;
        for (AbstractReportColumn c : numberCols) {
            roleCols.add(index, c);
            index += 2;
        }
        group.getChildren().addAll(roleCols);
        // 找到linetype所在的列，并获得索引
        final int linetype_index = cols.indexOf(cols.stream().filter(d -> ((ReportColumn)d).getFieldKey().equals("linetype")).findFirst().get());
        cols.add(linetype_index + 1, group);
    }

    /**
     * Builds a group keyed prefix_group, e.g. original_currency_group, captioned for the two known
     * prefixes and left with an empty caption otherwise. Existing groups are skipped, and matching
     * columns are moved out of cols into the group in their current order. Returns null, leaving
     * cols unchanged, when neither column is present.
     */
    private ReportColumnGroup buildReportColumnGroup(List<AbstractReportColumn> cols, String prefix, String currencyCol,String amtCol) {
        ReportColumnGroup group = new ReportColumnGroup();
        group.setFieldKey(String.format("%s_group",prefix));
        String columnName = "";
        if ("original_currency".equals(prefix)) {
            columnName = ResManager.loadKDString("原币","AnalyseDetailReportHandle_0", "scmc-ccm-report", new Object[0]);
        } else if ("converted_currency".equals(prefix)) {
            columnName = ResManager.loadKDString("折算币","AnalyseDetailReportHandle_1", "scmc-ccm-report", new Object[0]);
        }
        group.setCaption(new LocaleString(columnName));
        //取出所有的fieldKey为currencyCol和amtCol的column
        List<AbstractReportColumn> originalCols = cols.stream().filter(d -> !(d instanceof ReportColumnGroup)).filter(d -> ((ReportColumn)d).getFieldKey().equals(currencyCol) || ((ReportColumn)d).getFieldKey().equals(amtCol)).collect(Collectors.toList());
        if (originalCols == null || originalCols.isEmpty()) return null;
        cols.removeAll(originalCols);
        List<AbstractReportColumn> original_amt = originalCols.stream().map(d -> {
            ReportColumn reportColumn = (ReportColumn)d;
            // Only the amount column gets two decimal places, shown zeros and its own header row;
            // the currency column keeps its settings.
            if (reportColumn.getFieldKey().equals(amtCol)) {
                reportColumn.setHideSingleColumnRow(false);
                reportColumn.setScale(2);
                reportColumn.setZeroShow(true);
            }
            return reportColumn;
        }).collect(Collectors.toList());
        group.getChildren().addAll(original_amt);
        return group;
    }
    
    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // In available-balance mode a custom rollup transform runs on the union result; otherwise
        // nothing is added here.
        if (RPTLogic.needCusRollup(ctx)) {
            transCollector.add(new AddCusRollupDataXTransform(ctx));
        }
    }

    @Override
    public void beforeAddSumRow(ReportDataCtx ctx) {
        // Under the same condition the sum plans are cleared before sum rows are added, so no
        // standard sum rows are built from them.
        if (RPTLogic.needCusRollup(ctx)) {
            ctx.setSumPlans(null);
        }
    }
    
    
}
