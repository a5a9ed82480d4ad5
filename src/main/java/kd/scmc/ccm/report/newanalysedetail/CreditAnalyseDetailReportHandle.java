/*
 * Adapts a report over ccm_journaldetail rows for credit analysis detail. It pushes scheme, quota
 * type, role and currency selections into that block's data filter, forces a fixed set of grouping
 * and summed columns, and regroups and sorts rows after the framework's own grouping. setupCtx
 * installs the default group plan and switches off the framework's default grouping and summing,
 * and handleBigtableCols makes sure those same columns are selected. transFormAfterGroup then
 * rewrites the plan's key columns and registers a reduce step followed by a sort on createtime
 * descending. buildShowColumn renames or hides role columns and applies per-column display
 * settings.
 */
package kd.scmc.ccm.report.newanalysedetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.common.util.CommonUtils;
import kd.scmc.ccm.report.newanalysedetail.function.CreditAnalyseDetailDataFunction;

public class CreditAnalyseDetailReportHandle implements IReportDataHandle {

    /**
     * 默认需要分组的字段
     */
    private static Set<String> defaultGroupFields = new HashSet<>(
            Arrays.asList(new String[] { "createtime", "createbillid", "createbillno", "createentitykey", "billid", "billno", "billkey", "journaltype", "direction", "action", "srcbillno", "srcbillkey" }));

    /**
     * 默认需要汇总的字段
     */
    private static Set<String> defaultSumFields = new HashSet<>(Arrays.asList(new String[] { "amount", "originalamount" }));

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        final Map<String, Object> params = ctx.getParams();
        // 生成强制过滤条件
        final List<QFilter> filters = this.getFilters(params);
        // 注入过滤条件
        for (SrcBlockConf srcBlockConf : blockCollector) {
            final String srcEntity = srcBlockConf.getSrcEntity();
            // Filters go only to ccm_journaldetail blocks, matched ignoring case.
            if ("ccm_journaldetail".equalsIgnoreCase(srcEntity)) {
                QFilter dataFs = srcBlockConf.getDataFs();
                // A block with no filter of its own starts from 1=1, then each generated condition
                // is ANDed onto it and written back.
                if (dataFs == null) {
                    dataFs = QFilter.of("1=1");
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
        // The interface default runs first, and the default fields and role column names below are
        // layered on top of it.
        IReportDataHandle.super.setupCtx(ctx);
        // 设置默认分组、汇总字段
        setDefaultFields(ctx);
        // 查询参数中获取维度，动态设置角色列名称
        DynamicObject dimension = (DynamicObject) ctx.getParam("dimension");
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        // 获取角色列表
        List<String> roleFieldKeys = fieldMapper.getRoleFieldKeys();
        // 动态修改角色子列的列名
        List<BigTableColConf> colConfs = ctx.getReportConf().getBigTableColConf();
        // Every big-table column keyed by one of the dimension's role field keys takes that role's
        // display name.
        for (BigTableColConf colConf : colConfs) {
            // 如果为角色列则动态取角色字段名称
            if (roleFieldKeys.contains(colConf.getCol())) {
                colConf.setColName(fieldMapper.getRoleDisplayName(colConf.getCol()).getLocaleValue());
            }
        }

    }

    /**
     * 设置默认分组、汇总字段
     * 
     * @param ctx 上下文
     */
    private void setDefaultFields(ReportDataCtx ctx) {
        // With no plan, or a plan without key columns, a new plan is built from the two default
        // sets. Otherwise the defaults are merged into the existing plan's key and quantity
        // columns.
        GroupPlan groupPlan = ctx.getGroupPlan();
        // 汇总列，明细列
        if (CommonUtils.isNull(groupPlan) || CommonUtils.isNull(groupPlan.getKeyCols())) {
            //设置默认分组和汇总字段
            ctx.setGroupPlans(new GroupPlan(defaultGroupFields, defaultSumFields));
        } else {
            ctx.getGroupPlan().getKeyCols().addAll(defaultGroupFields);
            ctx.getGroupPlan().getQtyCols().addAll(defaultSumFields);
        }
        // 补充默认展示列
        if (ctx.getShowKeyCols() != null) {
            // Each of the four amounts is shown together with its _converted counterpart; nothing
            // is added when the show key list is null.
            ctx.getShowKeyCols().addAll(Arrays.asList(new String[] { "updateamt", "updateamt_converted", "releaseamt", "releaseamt_converted", "closeamt", "closeamt_converted", "occupyamt", "occupyamt_converted" }));
        }
        // 取消系统默认分组、汇总
        ctx.setUseDefGroup(Boolean.FALSE);
        // Both framework defaults are switched off, leaving the plan set above to define grouping
        // and sums.
        ctx.setUseDefSum(Boolean.FALSE);
    }

    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        // 补充默认分组、汇总字段
        repoColFilter.addAll(defaultGroupFields);
        // Every column named by the default group and sum sets is added to the big-table column
        // filter, so all columns the plan uses are among the selected columns.
        repoColFilter.addAll(defaultSumFields);
    }

    /**
     * 设置显示列
     */
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        // 获取当前视图下的查询维度
        DynamicObject dimension = (DynamicObject) ctx.getParam("dimension");
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        // 设置角色列基础资料
        Iterator<AbstractReportColumn> iterator = cols.iterator();
        while (iterator.hasNext()) {
            // Entries that are not a ReportColumn, such as groups, are passed over untouched.
            AbstractReportColumn d = iterator.next();
            // 如果是分组，目前无法进行设置，直接跳过
            if (!(d instanceof ReportColumn)) {
                continue;
            }
            ReportColumn reportColumn = (ReportColumn) d;
            // 角色列特殊设置展示
            String fieldKey = reportColumn.getFieldKey();
            // A role column is captioned with the role's name when the current dimension lists its
            // key. A role key the dimension does not list is hidden.
            if (fieldKey.startsWith("role")) {
                if (fieldMapper.getRoleFieldKeys().contains(fieldKey)) {
                    // 设置角色列的列名
                    reportColumn.setCaption(new LocaleString(fieldMapper.getRoleDisplayName(fieldKey).getLocaleValue()));
                } else {
                    // 如果不属于当前维度中的角色列则隐藏
                    reportColumn.setHide(true);
                }
            }
            // 设置自定义列的展示
            List<BigTableColConf> colConfs = ctx.getReportConf().getBigTableColConf();
            // Each config matching the key ignoring case is applied in turn, so with several
            // matches the last display prop wins. A hide is never undone by a later shown config.
            for (BigTableColConf colConf : colConfs) {
                // 找到与当前字段匹配的配置（忽略大小写匹配）
                if (colConf.getCol().equalsIgnoreCase(fieldKey)) {
                    // 如果配置中字段为显示则设置显示属性，否则隐藏该列
                    if (colConf.isDefShow()) {
                        String type = colConf.getShowProp();
                        // A null show prop counts as code 1, and an unrecognised code also falls
                        // back to name, so the display prop is name unless the code is 2, 3 or 4.
                        type = type == null ? "1" : type;
                        String showProp;
                        switch (type) {
                        case "1":
                            showProp = "name";
                            break;
                        case "2":
                            showProp = "number";
                            break;
                        case "3":
                            showProp = "name,number";
                            break;
                        case "4":
                            showProp = "number,name";
                            break;
                        default:
                            showProp = "name";
                            break;
                        }
                        reportColumn.setDisplayProp(showProp);
                    } else {
                        reportColumn.setHide(true);
                    }
                }
            }
        }
        return cols;
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // 补充默认分组字段
        Set<String> groupFields = new HashSet<>(defaultGroupFields);
        if (ctx.getShowKeyCols() != null) {
            groupFields.addAll(ctx.getShowKeyCols());
        }
        // The key columns become the defaults plus any show key columns, replacing what
        // setDefaultFields merged in. This happens when the transform is registered, not when it
        // runs, and it dereferences the plan that setupCtx installs when none exists.
        ctx.getGroupPlan().setKeyCols(groupFields);
        transCollector.add(new IDataXTransform() {
            @Override
            public DataSetX doTransform(DataSetX srcData) {
                CreditAnalyseDetailDataFunction groupFunction = new CreditAnalyseDetailDataFunction();
                // Grouped rows are reduced with CreditAnalyseDetailDataFunction, then the result
                // is sorted with the newest createtime first.
                return srcData.reduceGroup(groupFunction).orderBy(new String[] { "createtime desc" });
            }
        });
    }

    /**
     * 用于生成主界面传递过来的的过滤条件
     *
     * @param filterInfo 过滤条件信息
     * @return 过滤条件List
     */
    private List<QFilter> getFilters(Map<String, Object> filterInfo) {
        List<QFilter> filters = new ArrayList<>();
        // Null parameters yield no conditions at all. When parameters exist, the quota-type
        // restriction to amount, qty and privilegeamt is always added.
        if (filterInfo == null) {
            return filters;
        }
        // 方案
        DynamicObjectCollection schemeCollection = (DynamicObjectCollection) filterInfo.get("scheme");
        if (!CommonUtils.isNull(schemeCollection)) {
            // The scheme is a multi-select collection, and each entry's fbasedataid.id goes into
            // one in filter.
            QFilter schemeFilter = new QFilter("scheme", "in", schemeCollection.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
            filters.add(schemeFilter);
        }
        // 增加度量类型过滤
        filters.add(new QFilter("quotatype", "in", new String[] { "amount", "qty", "privilegeamt" }));
        // 维度
        DynamicObject dimension = (DynamicObject) filterInfo.get("dimension");
        if (dimension != null) {
            // Role filtering follows the archive change report, but matches the role field key on
            // the journal row itself rather than under schemeentry.
            DimensionEntryFieldMapper roleFieldMapper = new DimensionEntryFieldMapper((Long) dimension.getPkValue());
            // 构建角色字段
            List<String> roleNumbers = roleFieldMapper.getRoleNumbers();
            for (String roleNumber : roleNumbers) {
                List<Long> roleIds = (List<Long>) filterInfo.get(roleFieldMapper.getRoleFieldKey(roleNumber));
                // 未选择该角色的值时不过滤
                if (roleIds == null || roleIds.isEmpty()) {
                    continue;
                }
                // 基础资料带有masterid时，按masterid过滤
                MainEntityType meta = MetadataServiceHelper.getDataEntityType(roleFieldMapper.getBaseDataKey(roleNumber));
                // Selected ids are swapped for their deduplicated master ids when the basedata
                // entity has masterid. If the lookup returns no rows, the role is left unfiltered.
                if (meta.getProperty("masterid") != null) {
                    List<Long> f7Ids = new ArrayList<>();
                    f7Ids.addAll(roleIds);
                    DynamicObjectCollection roleVaues = QueryServiceHelper.query(roleFieldMapper.getBaseDataKey(roleNumber), "id,masterid", new QFilter[] { new QFilter("id", "in", f7Ids) });
                    Set<Long> realRoleIds = new HashSet<Long>(roleVaues.size());
                    roleVaues.stream().forEach(roleVaue -> {
                        realRoleIds.add(roleVaue.getLong("masterid"));
                    });
                    if (!realRoleIds.isEmpty()) {
                        filters.add(new QFilter(roleFieldMapper.getRoleFieldKey(roleNumber), "in", realRoleIds));
                    }
                } else if (roleIds != null && !roleIds.isEmpty()) {
                    filters.add(new QFilter(roleFieldMapper.getRoleFieldKey(roleNumber), "in", roleIds));
                }
            }
        }

        // 币别
        DynamicObjectCollection currency = (DynamicObjectCollection) filterInfo.get("currency");
        // Currency restricts rows by the currency of their scheme, using each selected entry's
        // fbasedataid.id. A null or empty selection adds nothing.
        if (currency != null && currency.size() > 0) {
            QFilter schemeFilter = new QFilter("scheme.currency", "in", currency.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
            filters.add(schemeFilter);
        }
        return filters;
    }
}
