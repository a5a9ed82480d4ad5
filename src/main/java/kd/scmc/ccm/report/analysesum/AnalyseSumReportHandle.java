/*
 * Configures the credit analysis summary report through the report framework's handle hooks.
 * getFilters turns the query parameters (dimension, day, schemes, currencies) into QFilters. These
 * are used twice: to restrict the ccm_archive source block in modifyBlocks, and after grouping,
 * where they go with the dimension id to CalculateDataFunction. The column hooks relabel dimension
 * role columns and regroup columns into a dimension group plus amount, overdue-day and
 * overdue-amount groups. The final result transform adds an isover flag column and can filter rows
 * by it.
 */
package kd.scmc.ccm.report.analysesum;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.common.consts.DevParamConstant;
import kd.scmc.ccm.common.enums.StatusEnum;
import kd.scmc.ccm.common.helper.CcmAppParamHelper;
import kd.scmc.ccm.common.helper.DevParamServiceHelper;
import kd.scmc.ccm.common.helper.PermissionHelper;
import kd.scmc.ccm.common.util.DateUtils;
import kd.scmc.ccm.report.analysesum.function.CalculateDataFunction;

public class AnalyseSumReportHandle implements IReportDataHandle {


    /**
     * Set in buildShowColumn from the dimension parameter and used only there; setupCtx builds its
     * own local mapper.
     */
    private DimensionEntryFieldMapper fieldMapper;

    private static final String KEY_ANALYSE_SUM = "ccm_analyse_sum_new_rpt";

    @Override
    public void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {
        //表中有一个字段需要参与运算，但是不显示
        Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
        // id is mapped to itself in both maps, unless a mapping already exists, so the source
        // query selects it even though it is not shown; setupCtx also adds it to the show key
        // columns.
        repoColFullSrcColMap.putIfAbsent("id", "id");
        Map<String, String> repoColSrcColMap = blockConf.getRepoColSrcColMap();
        repoColSrcColMap.putIfAbsent("id", "id");
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        Map<String,Object> params = ctx.getParams();
        List<QFilter> filters = this.getFilters(params);
        //表数据源的过滤条件赋值
        for (SrcBlockConf srcBlockConf : blockCollector) {
            String srcEntity = srcBlockConf.getSrcEntity();
            // Only blocks whose source entity is ccm_archive, compared case-insensitively, receive
            // the filters; other blocks keep their own.
            if ("ccm_archive".equalsIgnoreCase(srcEntity)) {
                QFilter dataFs = srcBlockConf.getDataFs();
                if (dataFs == null) {
                    // A 1=1 base gives the filters something to be joined onto when the block has
                    // no filter of its own.
                    dataFs = QFilter.of("1=1");
                }
                for (QFilter filter : filters) {
                    dataFs.and(filter);
                }
                srcBlockConf.setDataFs(dataFs);
            }
        }
    }

    private List<QFilter> getFilters(Map<String,Object> filterInfo) {
        List<QFilter> filters = new ArrayList<>();
        // A null parameter map yields an empty list, so no extra restriction is added.
        if (filterInfo == null) {
            return filters;
        }
        DynamicObject dimension = (DynamicObject) filterInfo.get("dimension");
        if (dimension != null) {
            filters.add(new QFilter("dimension", "=", dimension.getPkValue()));
        }

        Date today = (Date) filterInfo.get("today");
        if (today != null) {
            // Keeps archives whose validity range overlaps the given day: begindate no later than
            // the day's end and enddate no earlier than its start. An archive that ends at noon of
            // that day still matches.
            QFilter beginDateFilter = new QFilter("begindate", "<=", DateUtils.getEndOfDay(today));
            QFilter endDateFilter = new QFilter("enddate", ">=", DateUtils.getStartOfDay(today));
            filters.add(beginDateFilter);
            filters.add(endDateFilter);

        }
        DynamicObjectCollection scheme = (DynamicObjectCollection) filterInfo.get("scheme");
        if (scheme != null && (scheme.size() > 0)) {
            // Selected schemes are matched by the fbasedataid.id of each entry in the collection.
            QFilter schemeFilter = new QFilter("scheme", "in",
                    scheme.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
            filters.add(schemeFilter);
        } else {
            // With no scheme chosen, the filter falls back to audited schemes whose check type
            // number is one of the three listed codes.
            QFilter schemeFilter = new QFilter("scheme.checktype.number", "in",
                    new String[]{"KZFW001", "KZFW002", "KZFW006"}).and(new QFilter("scheme.status", "=", StatusEnum.AUDIT.getValue()));

            // The organization restriction applies only when the developer parameter equals the
            // string true. A user with permission on all organizations gets no mainorg filter, and
            // anyone else is limited to the organizations returned.
            if("true".equals(DevParamServiceHelper.getValue(DevParamConstant.REPORT_SCHEMEF7_ENABLE_PERMISSION))){
                HasPermOrgResult permOrgResult = PermissionHelper.getAllPermOrgs(KEY_ANALYSE_SUM,"ccm","47150e89000000ac");
                if(!permOrgResult.hasAllOrgPerm()){
                    schemeFilter.and("scheme.mainorg","in",permOrgResult.getHasPermOrgs());
                }
            }
            filters.add(schemeFilter);
        }
        DynamicObjectCollection currency = (DynamicObjectCollection) filterInfo.get("currency");
        if (currency != null && (currency.size() > 0)) {
            // Currencies are matched against the scheme's currency, reached through the scheme
            // reference.
            QFilter currencyFilter = new QFilter("scheme.currency", "in",
                    currency.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
            filters.add(currencyFilter);
        }

        return filters;
    }

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        ctx.getShowKeyCols().add("mainorg");
        ctx.getShowKeyCols().add("id");
        ctx.getShowKeyCols().add("dimensionvalue");

        //调整维度的显示名称
        DynamicObject dimension = (DynamicObject) ctx.getParam("dimension");
        // Needs the dimension parameter; its primary key drives the mapper that supplies the role
        // field keys and their display names.
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        List<String> roleFieldKeys = fieldMapper.getRoleFieldKeys();
        List<BigTableColConf> colConfs = ctx.getReportConf().getBigTableColConf();
        for (BigTableColConf colConf : colConfs) {
            // Only big-table columns whose key is a role field of this dimension are renamed, to
            // that role's localized display name.
            if (roleFieldKeys.contains(colConf.getCol())) {
                colConf.setColName(fieldMapper.getRoleDisplayName(colConf.getCol()).getLocaleValue());
            }
        }
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        DynamicObject dimension = (DynamicObject) ctx.getParam("dimension");
        fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        //把ref改成基础资料类型
        cols.stream().forEach(d -> {
            // Every column is cast to ReportColumn here, which holds because no column groups have
            // been added yet. A key ending in _s becomes a base data column whose caption and base
            // data property come from the text before the first underscore, so role1_s maps to
            // role1.
            if (((ReportColumn) d).getFieldKey().endsWith("_s")) {
                ((ReportColumn) d).setFieldType("basedata");
                d.setCaption(fieldMapper.getRoleDisplayName(((ReportColumn) d).getFieldKey().substring(0, ((ReportColumn) d).getFieldKey().indexOf('_'))));
                ((ReportColumn) d).setRefBasedataProp(fieldMapper.getFieldBaseDataKey(((ReportColumn) d).getFieldKey().substring(0, ((ReportColumn) d).getFieldKey().indexOf('_'))));
            }
            //按维度显示的字段，对显示列按配置显示
            if (((ReportColumn) d).getFieldKey().startsWith("role")) {
                List<BigTableColConf> colConfs = ctx.getReportConf().getBigTableColConf();
                if (colConfs != null) {
                    for (BigTableColConf colConf : colConfs) {
                        if (colConf.getCol().equalsIgnoreCase(((ReportColumn) d).getFieldKey())) {
                            String type = colConf.getShowProp();
                            // A missing show property counts as 1. Codes 1 to 4 choose name,
                            // number, name then number, or number then name; any other code falls
                            // back to name.
                            type = (null == type) ? "1" : type;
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
                            ((ReportColumn) d).setDisplayProp(showProp);
                        }
                    }
                }
            }
            // Dots are removed from captions, so a caption such as A.B is shown as AB.
            if (d.getCaption().getLocaleValue() != null && d.getCaption().getLocaleValue().contains(".")){
                d.setCaption(new LocaleString(d.getCaption().getLocaleValue().replace(".", "")));
            }
        });

        buildDimensionColumnGroup(cols);

        // Each group removes its columns from cols, so a key is claimed by the first group whose
        // suffix it contains.
        ReportColumnGroup amt_group = buildReportColumnGroup(cols, "_amt");
        ReportColumnGroup overdueday_group = buildReportColumnGroup(cols, "_overdueday");
        ReportColumnGroup overdueamt_group = buildReportColumnGroup(cols, "_overdueamt");
        // Each insert goes at size minus two, so the groups land in amount, overdue-day,
        // overdue-amount order just before the last two columns. For [a, x, y] the result is [a,
        // amt, day, overdueamt, x, y].
        cols.add(cols.size() - 2, amt_group);
        cols.add(cols.size() - 2, overdueday_group);
        cols.add(cols.size() - 2, overdueamt_group);

        return cols;
    }

    /**
     * 插入分组
     *
     */
    private void buildDimensionColumnGroup(List<AbstractReportColumn> cols) {

        ReportColumnGroup group = new ReportColumnGroup();
        group.setFieldKey("dimension_group");
        group.setCaption(new LocaleString(ResManager.loadKDString("信用控制维度", "AnalyseSumReportHandle_4", "scmc-ccm-report", new Object[0])));
        // Role columns are collected here, have hideSingleColumnRow turned off, and are then moved
        // out of cols into the group.
        List<AbstractReportColumn> roleCols = cols.stream().filter(d -> ((ReportColumn) d).getFieldKey().startsWith("role")).collect(Collectors.toList());
        roleCols.stream().forEach(d -> {
            d.setHideSingleColumnRow(false);
        });
        cols.removeAll(roleCols);

        // Columns whose caption ends with the localized code suffix count as number columns; they
        // are put back at even positions so each comes before a name column. For names [A, B] and
        // numbers [An, Bn], inserting An at 0 and Bn at 2 gives [An, A, Bn, B].
        List<AbstractReportColumn> numberCols = roleCols.stream().filter(d -> d.getCaption().getLocaleValue().endsWith(ResManager.loadKDString("编码", "AnalyseSumReportHandle_3", "scmc-ccm-report", new Object[0]))).collect(Collectors.toList());
        roleCols.removeAll(numberCols);
        int index = 0;
        for (AbstractReportColumn c : numberCols) {
            roleCols.add(index, c);
            index += 2;
        }
        group.getChildren().addAll(roleCols);
        // The group is placed right after the linetype column, which must be in cols, because
        // findFirst().get() throws when the stream is empty.
        int linetype_index = cols.indexOf(cols.stream().filter(d -> ((ReportColumn) d).getFieldKey().equals("linetype")).findFirst().get());
        cols.add(linetype_index + 1, group);
    }

    /**
     * 构建分组，并把对应列从原集合移入分组
     */
    private ReportColumnGroup buildReportColumnGroup(List<AbstractReportColumn> cols, String prefix) {
        ReportColumnGroup group = new ReportColumnGroup();
        // The group key is the suffix plus _group, for example _amt_group; an unrecognized suffix
        // leaves the caption empty.
        group.setFieldKey(String.format("%s_group", prefix));
        String columnName = "";
        if ("_amt".equals(prefix)) {
            columnName = ResManager.loadKDString("信用额度", "AnalyseSumReportHandle_0", "scmc-ccm-report", new Object[0]);
        } else if ("_overdueday".equals(prefix)) {
            columnName = ResManager.loadKDString("信用天数", "AnalyseSumReportHandle_1", "scmc-ccm-report", new Object[0]);
        } else if ("_overdueamt".equals(prefix)) {
            columnName = ResManager.loadKDString("逾期额度", "AnalyseSumReportHandle_2", "scmc-ccm-report", new Object[0]);
        }
        group.setCaption(new LocaleString(columnName));

        // ReportColumnGroup entries are filtered out first, because the cast to ReportColumn would
        // fail on them. Matching is by substring anywhere in the key, not by ending.
        List<AbstractReportColumn> prefixCols = cols.stream().filter(d -> !(d instanceof ReportColumnGroup)).filter(d -> ((ReportColumn) d).getFieldKey().contains(prefix)).collect(Collectors.toList());
        //从原来的集合中移除
        cols.removeAll(prefixCols);
        // The stream runs for its side effects on each column. Its collected list is discarded,
        // and prefixCols, which holds the same objects, is what goes into the group.
        prefixCols.stream().filter(d -> d instanceof ReportColumn).map(d -> {
            ReportColumn reportColumn = (ReportColumn) d;
            reportColumn.setHideSingleColumnRow(false);
            reportColumn.setScale(2);
            reportColumn.setZeroShow(true);
            String fieldKey = reportColumn.getFieldKey();
            boolean isNewCreditCtl = CcmAppParamHelper.useNewCreditCtl();
            if(fieldKey == null)return reportColumn;
            // Increase, reduce and available-quota columns get hyperlinks only when the new credit
            // control parameter is off; actual overdue day and amount columns always get them.
            boolean condition1 = !isNewCreditCtl && (
                    fieldKey.startsWith("reducesum")
                    || fieldKey.startsWith("increasesum")
                    || fieldKey.startsWith("availablequota")
                    );
            boolean condition2 = fieldKey.startsWith("actual_overdueday")
                    || fieldKey.startsWith("actual_overdueamt");
            if (condition1 || condition2) {
                reportColumn.setHyperlink(true);
            }
            return reportColumn;
        }).collect(Collectors.toList());
        group.getChildren().addAll(prefixCols);
        return group;
    }


    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new IDataXTransform() {
            @Override
            public DataSetX doTransform(DataSetX srcData) {

                Map<String, Object> filterInfo = ctx.getParams();

                DynamicObject dimension = (DynamicObject) filterInfo.get("dimension");
                // With no dimension parameter, the id passed on is 0.
                Long dimensionId = 0L;
                if (dimension != null) {
                    dimensionId = (Long) dimension.getPkValue();
                }

                // The filters are rebuilt from the context parameters when the transform runs,
                // giving the same restrictions applied to the ccm_archive block in modifyBlocks.
                List<QFilter> filterList = getFilters(filterInfo);
                QFilter[] filters = filterList.toArray(new QFilter[]{});

                return srcData.reduceGroup(new CalculateDataFunction(srcData.getRowMeta(), filters, dimensionId));
            }
        });
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {

        transCollector.add(new IDataTransform() {

            @Override
            public DataSet doTransform(DataSet srcData) {
                RowMeta rowMeta = srcData.getRowMeta();
                // Any of these fields may be missing and each is checked for null, so a missing
                // column only drops its branch of the isover expression.
                Field actual_overdueday = rowMeta.getField("actual_overdueday", false);
                Field quota_overdueday = rowMeta.getField("quota_overdueday", false);
                Field tmp_overdueday = rowMeta.getField("tmp_overdueday", false);

                Field actual_overdueamt = rowMeta.getField("actual_overdueamt", false);
                Field quota_overdueamt = rowMeta.getField("quota_overdueamt", false);
                Field tmp_overdueamt = rowMeta.getField("tmp_overdueamt", false);

                Field availablequota_amt = rowMeta.getField("availablequota_amt", false);

                // When none of the three checks has all of its columns, no isover column is added
                // and no filtering happens.
                if (availablequota_amt != null
                        || (actual_overdueday != null && quota_overdueday != null && tmp_overdueday != null)
                        || (actual_overdueamt != null && quota_overdueamt != null && tmp_overdueamt != null)) {

                    StringBuilder str = new StringBuilder();
                    str.append("case");

                    // The first true branch sets isover to 1, and otherwise it is 0. Example:
                    // actual_overdueday 40 against quota_overdueday 30 plus tmp_overdueday 5 gives
                    // 40 > 35, so isover is 1.
                    if (availablequota_amt != null) {
                        str.append(" when availablequota_amt < 0 then 1 ");
                    }

                    if (actual_overdueday != null && quota_overdueday != null && tmp_overdueday != null) {
                        str.append(" when actual_overdueday > quota_overdueday + tmp_overdueday then 1 ");
                    }

                    if (actual_overdueamt != null && quota_overdueamt != null && tmp_overdueamt != null) {
                        str.append(" when actual_overdueamt > quota_overdueamt + tmp_overdueamt then 1 ");
                    }

                    str.append(" else 0 end ");

                    srcData = srcData.addField(str.toString(), "isover");

                    String quatoover = (String) ctx.getParam("quatoover");
                    // The parameter must split into exactly two comma-separated parts, and only
                    // the trimmed second part is used: x,1 keeps rows with isover = 1, while any
                    // other shape leaves the rows unfiltered.
                    if (quatoover != null && quatoover.split(",").length == 2) {
                        String isoverValue = quatoover.split(",")[1].trim();
                        // 只接受数字，避免把参数原样拼入过滤表达式
                        if (isoverValue.matches("-?\\d+")) {
                            srcData = srcData.filter(String.format("isover = %s", isoverValue));
                        }
                    }
                }
                return srcData;
            }
        });
    }
}
