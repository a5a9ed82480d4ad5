/*
 * Form plugin of the credit quota summary report that links summary cells to the journal detail
 * report. When listeners are registered it limits the scheme picker by check type and by the
 * user's permitted organisations, and it hooks hyperlink clicks on the report list. A click on a
 * cell that is not a total is turned into a FilterInfo carrying scheme, dimension, organisation
 * function, currency, dimension values and a caltype chosen from the clicked column. The detail
 * report is then opened with that filter. Model loading, scheme changes and the isshowed checkbox
 * all enable isshowed only for dimensions with a CUSTOMER role, and then default showdimensions to
 * a fixed role id.
 */
package kd.scmc.ccm.report;

import java.util.Date;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.common.helper.PermissionHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * ccm_analyse_sum_rpt
 */
@SdkDeprecated
public class AnalyseSumFormRpt extends RptFormBasePlugin implements HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(AnalyseSumFormRpt.class);

    /**
     * Form id of this report, used both as the click listener key and as the entity for the scheme
     * picker's permission lookup.
     */
    private static final String KEY_ANALYSE_SUM = "ccm_analyse_sum_rpt";

    @Override
    public void registerListener(EventObject e) {
        // After the base listeners, the hyperlink listener is attached to the reportlistap list so
        // that hyperLinkClick receives cell clicks. The scheme picker filter is also installed
        // here, once per form.
        super.registerListener(e);
        super.addClickListeners(new String[] {KEY_ANALYSE_SUM });
        ReportList report = (ReportList)this.getControl("reportlistap");
        report.addHyperClickListener(this);
        registerSchemeFilter();
    }
    
    @Override
    public void afterSetModelValue(DynamicObject scheme){
        // Once the base class has filled the model, isshowed is brought in line with the scheme
        // now held in scheme_s.
        super.afterSetModelValue(scheme);
        // 获取方案
        DynamicObject creditSchemeDO = (DynamicObject) this.getModel().getValue("scheme_s");
        // 赋值终端联动默认值
        setIsShowedRelated(creditSchemeDO);
    }

    /**
    *注册方案选择的F7监听事件
    */
    private void registerSchemeFilter()
    {
        BasedataEdit schemesF7 = ((BasedataEdit)this.getView().getControl("scheme_s"));
        String appId = this.getView().getFormShowParameter().getAppId();
        // The filter and the organisation permissions are recomputed each time the picker opens,
        // not once at registration.
        schemesF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            QFilter filter = new QFilter("checktype.number", "in",
                    new String[] {"KZFW001", "KZFW003", "KZFW010"});
            HasPermOrgResult hasAllOrgPerm = PermissionHelper.getAllPermOrgs(KEY_ANALYSE_SUM, appId, "47150e89000000ac");
            // Users with permission on all organisations see every scheme of the allowed check
            // types; other users see only schemes whose mainorg is among their permitted
            // organisations.
            if (!hasAllOrgPerm.hasAllOrgPerm()) {
                filter.and("mainorg", "in", hasAllOrgPerm.getHasPermOrgs());
            }
            ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            listFilterParameter.setFilter(filter);
        });
    }
    /**
     * 行转列包装
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent)
    {
        // 计算耗时，开始
        long formPackageDataBeginDate = System.currentTimeMillis();
        // Start time, end time and elapsed milliseconds are logged at info level on every call.
        logger.info("formPackageDataBeginDate :" + new Date(formPackageDataBeginDate));
        super.packageData(packageDataEvent);
        //根据源数据所在行获取该行数据
        DynamicObject rowData = packageDataEvent.getRowData();
        //获取当前元数据绑定的字段及key
        ReportColumn col = (ReportColumn)packageDataEvent.getSource();
        // 字段编码
        String fieldKey = col.getFieldKey();
        // On total rows only the scheme column is reformatted, to a localized total label; all
        // other columns keep their values.
        if (1 == rowData.getInt("sumlevel")) {
            if ("scheme".equals(fieldKey)) {
                packageDataEvent.setFormatValue(
                        ResManager.loadKDString("合计", "AnalyseDetailFormRpt_0", "scmc-ccm-report"));
            }
        }
        //计算耗时，结束
        long formPackageDataEndDate = System.currentTimeMillis();
        logger.info("formPackageDataEndDate :" + new Date(formPackageDataEndDate));
        logger.info("formPackageData耗时 :" + (formPackageDataEndDate - formPackageDataBeginDate) + "ms");
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // A new scheme goes through schemeChange, while ticking isshowed applies the default role
        // to showdimensions.
        if("scheme_s".equals(key)){
            schemeChange();
        } else if ("isshowed".equals(key)){
            Boolean isShowed = (boolean)this.getModel().getValue("isshowed");
            if (isShowed){
                //根据维度角色获取显示默认值
                DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension_s");
                DynamicObjectCollection entry = dimension.getDynamicObjectCollection("entry");
                List<Long> roleId = new LinkedList<>();
                for (DynamicObject row : entry){
                    DynamicObject role = row.getDynamicObject("role");
                    roleId.add(role.getLong("id"));
                }
                for(Long id:roleId){
                	//CUSTOMER	客户
                    if (id == 849975482177826816L) {
                        this.getModel().setValue("showdimensions",new Object[]{id});
                    }
                }
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        ReportList reportList = (ReportList)event.getSource();
        String fieldName = event.getFieldName();
        // 数据模型
        IReportListModel reportModel = reportList.getReportModel();
        // 获取选中行
        DynamicObject rowData = reportModel.getRowData(event.getRowIndex());
        // 是否汇总
        int sumLevel = rowData.getInt("sumlevel");
        // 如果是合计
        if (1 == sumLevel) {
            // Clicks on total rows open nothing.
            return;
        }
        // The detail report opens in the same target container and with the same show type as this
        // report, and it receives isopenbyhyperlink as a custom parameter.
        ReportShowParameter param = new ReportShowParameter();
        param.setFormId("ccm_analyse_detail_rpt");
        param.getOpenStyle().setTargetKey(this.getView().getFormShowParameter().getOpenStyle().getTargetKey());
        param.getOpenStyle().setShowType(this.getView().getFormShowParameter().getFormConfig().getShowType());
        // 设置返回参数
        ReportQueryParam queryParam = getQueryParam(rowData, fieldName);
        param.setQueryParam(queryParam);
        param.setCustomParam("isopenbyhyperlink", Boolean.TRUE);
        this.getView().showForm(param);
    }
    
    

    /*
     * 根据控制方式设置显示列
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme_s");
        // A scheme in the query parameters takes precedence over the form's scheme_s, so the
        // columns follow the scheme that was actually queried.
        if (event.getQueryParam()!=null && event.getQueryParam().getFilter()!=null &&  event.getQueryParam().getFilter().getDynamicObject("scheme_s")!=null) {
            scheme = event.getQueryParam().getFilter().getDynamicObject("scheme_s");
        }
        // Without a scheme or check type, the columns stay as the base class left them.
        if (scheme==null || scheme.getDynamicObject("checktype")==null) {
            return;
        }
        String checkType = scheme.getDynamicObject("checktype").getString("number");
        // 根据报表及方案类型mapper查找格式化字段
        RptFormRelatedChecktypeHelper rptHelper = new RptFormRelatedChecktypeHelper(KEY_ANALYSE_SUM, checkType);
        List<AbstractReportColumn> columns = event.getColumns();
        rptHelper.setColumnVisableByCheckType(columns);

    }

    // 设置查询参数
    private ReportQueryParam getQueryParam(DynamicObject row, String fieldName) {
        ReportQueryParam queryParam = new ReportQueryParam();
        // 过滤信息
        // 方案
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme_s");
        // A scheme on the clicked row overrides the form's scheme, so the check type and
        // relationMark match that row's own scheme.
        if (row.getDynamicObject("scheme") != null) {
            scheme = row.getDynamicObject("scheme");
        }
        String checkType = scheme.getDynamicObject("checktype").getString("number");
        // 获取方案对应字段的字段编码
        ReportField reportField = new ReportField();
        String relationMark = reportField.getRelationMark(checkType);
        // 获取点击的字段名，其余字段默认为可用额度
        FilterInfo filter = getCustomFilter(row);
        // Example: with relationMark m, a click on reducesum_m requests REDUCE journals and a
        // click on increasesum_m requests INCREASE journals. Any other column asks for the
        // available quota view and passes the row's quota_m and tempquota_m as the fixed quota
        // rows.
        if (("reducesum_" + relationMark).equals(fieldName)) {
            filter.addFilterItem("direction_s", "REDUCE");
            filter.addFilterItem("caltype_s", "CALREDUCE");
        } else if (("increasesum_" + relationMark).equals(fieldName)) {
            filter.addFilterItem("direction_s", "INCREASE");
            filter.addFilterItem("caltype_s", "CALINCREASE");
        } else {
            filter.addFilterItem("quota_s", row.getBigDecimal("quota_" + relationMark));
            filter.addFilterItem("tempquota_s", row.getBigDecimal("tempquota_" + relationMark));
            filter.addFilterItem("caltype_s", "CALAVAILABLE");
        }
        // 将过滤信息放入query parameter
        queryParam.setFilter(filter);
        return queryParam;
    }

    // 获取自定义filter
    private FilterInfo getCustomFilter(DynamicObject row) {
        FilterInfo filter = new FilterInfo();
        // 维度 此处与方案、组织、币别要成套使用
        DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension_s");
        // 方案
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme_s");
        // 组织
        String orgFunc = (String)this.getModel().getValue("orgfunc_s");
        // 币别
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency_s");

        // When the row carries a scheme, dimension, organisation function and currency are all
        // taken from that scheme, so the four values always come from one source.
        if (row.getDynamicObject("scheme") != null) {
            scheme = row.getDynamicObject("scheme");
            // 获取方案中自带的维度
            dimension = scheme.getDynamicObject("dimension");
            orgFunc = scheme.getString("orgfunc");
            currency = scheme.getDynamicObject("currency");
        }
        // The dimension is dereferenced here, so one is required, either on the form or on the
        // row's scheme.
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());

        // 根据方案取维度
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        Set<String> keySet = dataEntityType.getFields().keySet();
        List<String> fieldTypeKeys = fieldMapper.getFieldTypeKeys();
        // 根据维度值字段获取过滤字段值
        for (String fieldTypeKey : fieldTypeKeys) {
            String baseDataKey = fieldMapper.getBaseDataKey(fieldTypeKey);
            // Only base data keys that exist as fields of this form are copied, which carries the
            // form's current filter values into the detail report.
            if (keySet.contains(baseDataKey)) {
                filter.addFilterItem(baseDataKey, this.getModel().getValue(baseDataKey));
            }
        }
        filter.addFilterItem("scheme_s", scheme);
        filter.addFilterItem("dimension_s", dimension);
        filter.addFilterItem("orgfunc_s", orgFunc);
        filter.addFilterItem("currency_s", currency);
        String dimensionValue = (String) row.get("dimensionvalue");
        // When the row has no dimension value, matching values are looked up in ccm_archive
        // through the displayed dimension roles; otherwise the row's own value is passed on.
        if (dimensionValue.isEmpty()) {
            queryDimensionValue(row, filter, dimension, fieldMapper);
        } else {
            // 维度值的过滤
            filter.addFilterItem("dimensionvalue_s", row.get("dimensionvalue"));
        }
        return filter;
    }

    private void queryDimensionValue(DynamicObject row, FilterInfo filter, DynamicObject dimension,
        DimensionEntryFieldMapper fieldMapper) {
        String dimensionValue;
        // 用方案id和维度id过滤
        QFilter schemeFilter = new QFilter("scheme.id", "=", row.getDynamicObject("scheme").getPkValue());
        QFilter dimensionFilter = new QFilter("dimension.id", "=", dimension.getPkValue());
        // 获取显示维度
        DynamicObjectCollection showDimensions = (DynamicObjectCollection)this.getModel().getValue("showdimensions");
        // 拼接查询条件
        List<QFilter> roleTypeFilters = new LinkedList<>();
        List<QFilter> roleFilters = new LinkedList<>();
        // 遍历显示维度
        for (DynamicObject showDimension : showDimensions) {
            // Each displayed role adds two conditions: the archive's field type column must equal
            // the role's base data key, and the archive's role field must equal the id held in the
            // same field of the clicked row.
            DynamicObject role = showDimension.getDynamicObject("fbasedataid");
            String roleNumber = role.getString("number");
            // mapper中根据显示维度角色查找对应字段，字段编码与实体对应
            String fieldTypeKey = fieldMapper.getFieldTypeKey(roleNumber);
            // mapper字段根据角色类型取维度域值
            String baseDataKey = fieldMapper.getBaseDataKey(roleNumber);
            // 查询条件
            roleTypeFilters.add(new QFilter(fieldTypeKey, "=", baseDataKey));
            // 获取选中行角色字段键值
            String roleFieldKey = fieldMapper.getRoleFieldKey(roleNumber);
            // 选中行角色字段具体值id
            Object roleFieldId = row.getDynamicObject(roleFieldKey).getPkValue();
            // 拼接过滤条件
            if (roleFieldId instanceof Long) {
                // Ids that arrive as Long or as a numeric String are compared as Long; an id of
                // any other type adds no condition for that role.
                roleFilters.add(new QFilter(roleFieldKey, "=", (Long)roleFieldId));
            } else if (roleFieldId instanceof String) {
                roleFilters.add(new QFilter(roleFieldKey, "=", Long.parseLong((String)roleFieldId)));
            }
        }
        // 拼接roleTypeFilter
        QFilter roleTypeFilter = null;
        // The conditions of each list are combined with and into a single filter.
        for (QFilter typeFilter : roleTypeFilters) {
            if (roleTypeFilter == null) {
                roleTypeFilter = typeFilter;
            } else {
                roleTypeFilter = roleTypeFilter.and(typeFilter);
            }
        }
        QFilter roleFilter = null;
        for (QFilter qFilter : roleFilters) {
            if (roleFilter == null) {
                roleFilter = qFilter;
            } else {
                roleFilter = roleFilter.and(qFilter);
            }
        }
        // 执行查询
        DynamicObject[] archives = BusinessDataServiceHelper.load("ccm_archive", "id,dimensionvalue",
            new QFilter[] {schemeFilter, dimensionFilter, roleTypeFilter, roleFilter});
        // Values are joined with commas, which the detail report's prepareQueryFilter splits
        // again. If no archive matches, the value is empty and the detail report falls back to its
        // role-field conditions.
        List<String> dimensionValues = new LinkedList<>();
        // 获取查询的值
        for (DynamicObject archive : archives) {
            dimensionValues.add(archive.getString("dimensionvalue"));
        }
        // 中间用逗号分隔
        dimensionValue = String.join(",", dimensionValues);
        // 维度值的过滤
        filter.addFilterItem("dimensionvalue_s", dimensionValue);

    }

    @Override
    protected void schemeChange() {
        // After the base class has handled the new scheme, isshowed is re-evaluated against it.
        super.schemeChange();
        IDataModel model = this.getModel();
        // 获取scheme_s
        DynamicObject scheme = (DynamicObject) model.getValue("scheme_s");
        // 赋值终端联动默认值
        setIsShowedRelated(scheme);
    }

    private void setIsShowedRelated(DynamicObject scheme) {
        //获取模型
        IDataModel model = this.getModel();
        //获取视图
        IFormView view = this.getView();
        // An empty scheme clears isshowed and locks it.
        if (ObjectUtils.isEmpty(scheme)) {
            // 设置未选择
            model.setValue("isshowed", Boolean.FALSE);
            // 设置不可用
            view.setEnable(Boolean.FALSE, new String[] {"isshowed"});
        }
        if (scheme != null) {
            // getMapper is provided by the base plugin; here only its role numbers are used, to
            // check for a CUSTOMER role.
            DimensionEntryFieldMapper mapper = getMapper();
            List<String> roleNumbers = mapper.getRoleNumbers();
            // Without a CUSTOMER role isshowed is cleared and locked. With one it is unlocked and,
            // if already ticked, showdimensions gets the same default role as in propertyChanged.
            if (!roleNumbers.contains("CUSTOMER")) {
                model.setValue("isshowed", Boolean.FALSE);
                view.setEnable(Boolean.FALSE, new String[] {"isshowed"});
            } else {
                view.setEnable(Boolean.TRUE, new String[] {"isshowed"});
                // 获取终端联动
                Boolean isShowed = (boolean)this.getModel().getValue("isshowed");
                if (isShowed) {
                    // 根据维度角色获取显示默认值
                    DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension_s");
                    DynamicObjectCollection entry = dimension.getDynamicObjectCollection("entry");
                    List<Long> roleId = new LinkedList<>();
                    for (DynamicObject row : entry) {
                        DynamicObject role = row.getDynamicObject("role");
                        roleId.add(role.getLong("id"));
                    }
                    for (Long id : roleId) {
                    	//CUSTOMER	客户
                        if (id == 849975482177826816L) {
                            this.getModel().setValue("showdimensions", new Object[] {id});
                        }
                    }
                }
            }
        }
    }
}
