/*
 * Adapts a report over the ccm_archive_change entity. It pushes the scheme and role selections
 * from the query parameters into that block's data filter and adds a billid column mapped to the
 * source id. It also renames role columns after the chosen dimension, nests the old and new
 * begin/end date columns under two captioned groups, and sorts the grouped rows. The report
 * framework drives it through the IReportDataHandle callbacks. buildShowColumn stores the
 * dimension's DimensionEntryFieldMapper in an instance field that its column lambda reads, and the
 * row sort runs as a transform registered after grouping.
 */
package kd.scmc.ccm.report.archivechange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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

public class ArchiveChangeReportHandle implements IReportDataHandle {
    /**
     * Replaced on each buildShowColumn call; setupCtx and getFilters build their own local mappers
     * instead of reading this field.
     */
    private DimensionEntryFieldMapper fieldMapper;
    private static String[] orderByFields = { "changedate", "role0", "role1", "role2", "role3", "billno","scheme" };

    @Override
    public void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {
        // billid is mapped to the source entity's id in both the full and the plain column maps,
        // so every block selects the bill key. putIfAbsent keeps any mapping the block
        // configuration already defines.
        Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
        repoColFullSrcColMap.putIfAbsent("billid", "id");
        Map<String, String> repoColSrcColMap = blockConf.getRepoColSrcColMap();
        repoColSrcColMap.putIfAbsent("billid", "id");
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        Map<String, Object> params = ctx.getParams();
        // 生成强制过滤条件
        List<QFilter> filters = this.getFilters(params);
        // 注入过滤条件
        for (SrcBlockConf srcBlockConf : blockCollector) {
            String srcEntity = srcBlockConf.getSrcEntity();
            // Only ccm_archive_change blocks receive the filters, matched ignoring case; other
            // blocks keep their own filter untouched.
            if ("ccm_archive_change".equalsIgnoreCase(srcEntity)) {
                QFilter dataFs = srcBlockConf.getDataFs();
                // A block without a filter starts from the always-true 1=1 so the selections can
                // be ANDed onto it, and setDataFs writes the result back. With no selections the
                // block stays unrestricted.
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
        // 汇总列，明细列
        ctx.getShowKeyCols().add("billid");
        // billid joins the summary keys only when billno is already one of them, so summarising by
        // bill number keeps each bill id apart; it is also added to the count keys.
        if (ctx.getSumKeyCols() != null && !ctx.getSumKeyCols().isEmpty()) {
            if (ctx.getSumKeyCols().contains("billno")) {
                ctx.getSumKeyCols().add("billid");
                ctx.getSumKeyCols4Count().add("billid");
            }
        }
        // 查询参数中获取维度，动态设置角色列名称
        DynamicObject dimension = (DynamicObject) ctx.getParam("dimension");
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        // 获取角色列表
        List<String> roleFieldKeys = fieldMapper.getRoleFieldKeys();
        // 动态修改角色子列的列名
        List<BigTableColConf> colConfs = ctx.getReportConf().getBigTableColConf();
        // Every big-table column whose key is one of the dimension's role field keys takes that
        // role's display name as its column name; other columns keep their configured names.
        for (BigTableColConf colConf : colConfs) {
            // 如果为角色列则动态取角色字段名称
            if (roleFieldKeys.contains(colConf.getCol())) {
                colConf.setColName(fieldMapper.getRoleDisplayName(colConf.getCol()).getLocaleValue());
            }
        }

    }

    /**
     * 设置显示列
     */
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        // 获取当前视图下的查询维度
        DynamicObject dimension = (DynamicObject) ctx.getParam("dimension");
        // Stored in the field so the forEach lambda below can use it.
        fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        // 设置角色列基础资料
        cols.stream().forEach(d -> {
            // Every column is cast to ReportColumn here. A key ending in _s becomes a basedata
            // column whose role key is the text before the first underscore, e.g. role1_s gives
            // role1. That role key supplies both the caption and the referenced basedata entity.
            if (((ReportColumn) d).getFieldKey().endsWith("_s")) {
                ((ReportColumn) d).setFieldType("basedata");
                ((ReportColumn) d).setCaption(fieldMapper.getRoleDisplayName(((ReportColumn) d).getFieldKey().substring(0, ((ReportColumn) d).getFieldKey().indexOf('_'))));
                ((ReportColumn) d).setRefBasedataProp(fieldMapper.getFieldBaseDataKey(((ReportColumn) d).getFieldKey().substring(0, ((ReportColumn) d).getFieldKey().indexOf('_'))));
            }
            // 去除列名后标志的“.”符号
            if (d.getCaption().getLocaleValue() != null && d.getCaption().getLocaleValue().contains(".")) {
                // Every dot anywhere in the caption is removed, not just a trailing one, e.g. a.b.
                // becomes ab.
                d.setCaption(new LocaleString(d.getCaption().getLocaleValue().replace(".", "")));
            }
        });

        // 重复字段分组
        final ReportColumnGroup beforeDateGroup = buildReportColumnGroup(cols, "before_date", "begindatebefore", "enddatebefore");
        final ReportColumnGroup nowDateGroup = buildReportColumnGroup(cols, "now_date", "begindate", "enddate");
        // 放到对应的group后，进行分组显示

        if (beforeDateGroup != null) {
            // Both groups were built, and their date columns removed, before either insert, so
            // positions count on the reduced list. Each group goes just before the last three
            // columns, or at the end when fewer than three remain. Example with 7 remaining
            // columns: beforeDateGroup lands at index 4, the list grows to 8, and nowDateGroup
            // lands at index 5, right after it, with the same three columns still last.
            if (cols.size() - 3 >= 0) {
                cols.add(cols.size() - 3, beforeDateGroup);
            } else {
                cols.add(cols.size(), beforeDateGroup);
            }
        }
        if (nowDateGroup != null) {
            if (cols.size() - 3 >= 0) {
                cols.add(cols.size() - 3, nowDateGroup);
            } else {
                cols.add(cols.size(), nowDateGroup);
            }
        }
        return cols;
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new IDataXTransform() {
            @Override
            public DataSetX doTransform(DataSetX srcData) {
                // Field names are indexed only to test which sort keys exist in the grouped rows.
                RowMeta rptRowMeta = srcData.getRowMeta();
                Field[] rptFields = rptRowMeta.getFields();
                Map<String, Integer> rptIndexMap = new HashMap<>(rptFields.length);
                for (int i = 0; i < rptFields.length; i++) {
                    rptIndexMap.put(rptFields[i].getName(), i);
                }
                // The fields make one sort, the first in the array the strongest. Fields missing
                // from the result rows are skipped, and only changedate is sorted descending.
                List<String> orderBys = new ArrayList<>(orderByFields.length);
                for (String orderByField : orderByFields) {
                    // 排序列如果不存在，直接跳过
                    if (rptIndexMap.get(orderByField) == null) {
                        continue;
                    }
                    if("changedate".equals(orderByField)){
                        //生效日期降序排序
                        orderBys.add("changedate desc");
                    } else {
                        orderBys.add(orderByField);
                    }
                }
                // Example: if role2 and role3 are absent, rows are ordered by changedate desc,
                // role0, role1, billno, scheme.
                return srcData.orderBy(orderBys.toArray(new String[0]));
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
        // Null parameters yield no conditions, so modifyBlocks leaves the block filter as it was,
        // or 1=1.
        if (filterInfo == null) {
            return filters;
        }
        DynamicObject scheme = (DynamicObject) filterInfo.get("scheme");
        // The scheme is a single selected object and is matched by equality on its primary key.
        if (scheme != null) {
            QFilter schemeFilter = new QFilter("scheme", "=", scheme.getPkValue());
            filters.add(schemeFilter);
        }
        DynamicObject dimension = (DynamicObject) filterInfo.get("dimension");
        if (dimension != null) {
            // Each role of the dimension adds its own condition, and modifyBlocks ANDs them all,
            // so values chosen for two roles narrow the rows to those matching both.
            DimensionEntryFieldMapper roleFieldMapper = new DimensionEntryFieldMapper((Long) dimension.getPkValue());
            // 构建角色字段
            List<String> roleNumbers = roleFieldMapper.getRoleNumbers();
            for (String roleNumber : roleNumbers) {
                // A role's selected ids are read from the parameter named by that role's field
                // key.
                List<Long> roleIds = (List<Long>) filterInfo.get(roleFieldMapper.getRoleFieldKey(roleNumber));
                // 未选择该角色的值时不过滤
                if (roleIds == null || roleIds.isEmpty()) {
                    continue;
                }
                // 基础资料带有masterid时，按masterid过滤
                MainEntityType meta = MetadataServiceHelper.getDataEntityType(roleFieldMapper.getBaseDataKey(roleNumber));
                // When the role's basedata entity has a masterid property, the selected ids are
                // translated to their master ids and schemeentry.<role key> is matched against
                // those. The Set collapses repeats, so two selected records sharing one masterid
                // give a one-element in list. If the lookup finds none of the ids, this role adds
                // no condition.
                if(meta.getProperty("masterid") != null){
                    List<Long> f7Ids=new ArrayList<>();
                    f7Ids.addAll(roleIds);
                    DynamicObjectCollection roleVaues = QueryServiceHelper.query(roleFieldMapper.getBaseDataKey(roleNumber), "id,masterid", new QFilter[] { new QFilter("id", "in", f7Ids)});
                    Set<Long> realRoleIds = new HashSet<Long>(roleVaues.size());
                    roleVaues.stream().forEach(roleVaue -> {
                        realRoleIds.add(roleVaue.getLong("masterid"));
                    });
                    if(!realRoleIds.isEmpty()){
                        filters.add(new QFilter("schemeentry." + roleFieldMapper.getRoleFieldKey(roleNumber), "in", realRoleIds));
                    }
                }else if (roleIds != null && !roleIds.isEmpty()) {
                    // Without masterid the selected ids are used as they are.
                    filters.add(new QFilter("schemeentry." + roleFieldMapper.getRoleFieldKey(roleNumber), "in", roleIds));
                }
            }
        }
        return filters;
    }

    /**
     * 角色字段分组
     *
     * @param cols 字段列表
     */
    private void buildDimensionColumnGroup(List<AbstractReportColumn> cols) {
        ReportColumnGroup group = new ReportColumnGroup();
        group.setFieldKey("dimension_group");
        group.setCaption(new LocaleString(ResManager.loadKDString("信用控制维度", "ArchiveChangeReportHandle_2", "scmc-ccm-report", new Object[0])));
        // 拿出所有的维度列
        List<AbstractReportColumn> roleCols = cols.stream().filter((d) -> {
            return ((ReportColumn) d).getFieldKey().startsWith("role");
        }).collect(Collectors.toList());
        // 设置为不单列显示
        roleCols.stream().forEach(d -> d.setHideSingleColumnRow(false));
        // 从列中删除
        cols.removeAll(roleCols);
        // 编码列排在对应的名称列前面
        List<AbstractReportColumn> numberCols = roleCols.stream().filter(d -> {
            if (d.getCaption().getLocaleValue().endsWith(ResManager.loadKDString("编码", "ArchiveChangeReportHandle_3", "scmc-ccm-report", new Object[0]))) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());
        roleCols.removeAll(numberCols);
        int index = 0;
        for (AbstractReportColumn c : numberCols) {
            roleCols.add(index, c);
            index += 2;
        }
        // 移动到group中
        group.getChildren().addAll(roleCols);
        // 找到linetype字段的位置，插入到后面
        final int linetype_index = cols.indexOf(cols.stream().filter(d -> ((ReportColumn) d).getFieldKey().equals("linetype")).findFirst().get());
        cols.add(linetype_index + 1, group);
    }

    /**
     * Pulls the columns keyed exactly beginDate or endDate out of cols and nests them, in their
     * current order, under a group keyed <prefix>_group with a caption chosen by prefix. Returns
     * null and leaves cols unchanged when neither column is present.
     */
    private ReportColumnGroup buildReportColumnGroup(List<AbstractReportColumn> cols, String prefix, String beginDate, String endDate) {
        ReportColumnGroup group = new ReportColumnGroup();
        group.setFieldKey(String.format("%s_group", prefix));
        String columnName = "";
        if ("before_date".equals(prefix)) {
            columnName = ResManager.loadKDString("原生效日期范围", "ArchiveChangeReportHandle_0", "scmc-ccm-report", new Object[0]);
        } else if ("now_date".equals(prefix)) {
            columnName = ResManager.loadKDString("新生效日期范围", "ArchiveChangeReportHandle_1", "scmc-ccm-report", new Object[0]);
        }
        group.setCaption(new LocaleString(columnName));
        // 拿出所有的列
        List<AbstractReportColumn> prefixCols = cols.stream().filter(d -> {
            // Group entries are excluded first, so the cast to ReportColumn in the next filter
            // only sees plain columns.
            return !(d instanceof ReportColumnGroup);
        }).filter(d -> ((ReportColumn) d).getFieldKey().equals(beginDate) || ((ReportColumn) d).getFieldKey().equals(endDate)).collect(Collectors.toList());
        if(prefixCols == null || prefixCols.isEmpty()){
            return null;
        }
        // 从列中删除
        cols.removeAll(prefixCols);
        // 移动到group中
        group.getChildren().addAll(prefixCols);
        return group;
    }
}
