/*
 * Drives the credit analysis detail report's filter form, where the chosen credit control
 * dimension decides which role-prefixed multi-basedata filter fields are shown, what they are
 * captioned and which basedata entity they point to. dimensionChange clears the dependent values,
 * resets the role fields and common filter grid, and stores the dimension id in the page cache
 * under "dimensionid". getEntityType later reads that id to rebind the role properties on a cloned
 * entity type. beforeQuery records the queried dimension id, which beforeDoOperation compares
 * before letting a refresh run, and it also builds the filters, custom parameters and extra
 * dimension columns for the query. Hyperlink clicks open the linked bill read-only in a new tab.
 */
package kd.scmc.ccm.report.newanalysedetail;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.common.enums.StatusEnum;
import kd.scmc.ccm.common.helper.PermissionHelper;
import kd.scmc.ccm.common.util.CommonUtils;
import kd.scmc.ccm.report.analysedetail.RPTLogic;

/**
 * Registered in registerListener both as the F7 listener for the scheme and role filter fields and
 * as the hyperlink listener of the report list.
 */
public class CreditAnalyseDetailReportPlugin extends AbstractReportFormPlugin
        implements BeforeF7SelectListener, HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(CreditAnalyseDetailReportPlugin.class);
    /**
     * Entity number passed to the permission lookup that limits schemes by main organization.
     */
    private static final String KEY_ANALYSE_DETAIL = "ccm_analyse_detail";
    private static final String KEY_SCHEMA_S = "schema_s";
    private final static String KEY_DIMENSION_S = "dimension_s";
    private static final String KEY_CURRENCY_S = "currency_s";
    /**
     * Key used both in the incoming custom query parameters and in the page cache, where it holds
     * the string "true" or "false".
     */
    private static final String SUM_REPORT_LINKE_KEY = "isopenbyhyperlink";
    /**
     * 预查询的信用控制维度key
     */
    private static final String KEY_QUERY_DIMENSION = "now_query_dimension";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only the scheme control is null-checked; the four role controls below are used directly.
        BasedataEdit schema = this.getView().getControl("schema_s");
        if (schema != null) {
            schema.addBeforeF7SelectListener(this);
        }
        // All four role filter controls route their F7 lookup to beforeF7Select, which only adds a
        // filter for roles that belong to the current dimension.
        MulBasedataEdit role0 = this.getView().getControl("role0_s");
        role0.addBeforeF7SelectListener(this);
        MulBasedataEdit role1 = this.getView().getControl("role1_s");
        role1.addBeforeF7SelectListener(this);
        MulBasedataEdit role2 = this.getView().getControl("role2_s");
        role2.addBeforeF7SelectListener(this);
        MulBasedataEdit role3 = this.getView().getControl("role3_s");
        role3.addBeforeF7SelectListener(this);

        ReportList list = (ReportList) this.getControl("reportlistap");
        list.addHyperClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs before the query parameters are read, so the role filter fields start shown or
        // hidden to match the dimension the new model holds.
        this.dimensionChange();

        // 获取页面参数
        ReportQueryParam queryParam = this.getQueryParam();
        if (!CommonUtils.isNull(queryParam)) {
            Map<String, Object> customParam = queryParam.getCustomParam();
            // A missing key counts as false; a present value is cast to boolean, so it must be a
            // Boolean.
            boolean isSumReportLink = customParam.containsKey(SUM_REPORT_LINKE_KEY)
                    ? (boolean) customParam.get(SUM_REPORT_LINKE_KEY)
                    : false;

            // 记录是否来自汇总表的超链接打开
            this.getPageCache().put(SUM_REPORT_LINKE_KEY, String.valueOf(isSumReportLink));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Every F7 handled here needs a dimension; without one the lookup is cancelled with a tip.
        DynamicObject dimension = (DynamicObject) this.getModel().getValue(KEY_DIMENSION_S);
        if (dimension == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请指定信用控制维度。", "AnalyseSumReportPlugin_0",
                    "scmc-ccm-report", new Object[0]));
            e.setCancel(true);
            return;
        }
        String name = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();// 获得F7参数对象
        // The scheme list is limited to the chosen dimension, three check type numbers and audited
        // status, and also to permitted main orgs when the user lacks all-org permission.
        if ("schema_s".equals(name)) {
            // 方案过滤：信用控制维度
            QFilter filter1 = new QFilter("dimension.id", "=", dimension.getPkValue());
            // 方案过滤：信用控制方式类型
            QFilter filter2 = new QFilter("checktype.number", "in",
                    new String[]{"KZFW001", "KZFW002", "KZFW006"});
            // 方案过滤：方案状态
            QFilter filter3 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
            String appId = this.getView().getFormShowParameter().getAppId();
            // Permission is looked up for this report entity and the view's app id with a fixed
            // permission item id; the same lookup is repeated in beforeQuery.
            HasPermOrgResult permOrgResult = PermissionHelper.getAllPermOrgs(KEY_ANALYSE_DETAIL, appId,
                    "47150e89000000ac");
            if (!permOrgResult.hasAllOrgPerm()) {
                filter3.and("mainorg", "in", permOrgResult.getHasPermOrgs());
            }
            showParameter.getListFilterParameter().getQFilters().add(filter1.and(filter2).and(filter3));
        } else {
            if (!ObjectUtils.isEmpty(dimension)) {
                DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
                List<String> roleNumbers = mapper.getRoleNumbers();
                // The property name is matched case-insensitively against each role's filter key,
                // so a role field that no role of this dimension maps to gets no extra filter.
                for (String roleNumber : roleNumbers) {
                    if (name.equalsIgnoreCase(mapper.getRoleFilterKey(roleNumber))) {
                        QFilter filter = new QFilter("status", "=", "C");
                        // Example: if the SUPPLIER role maps to the opened field, the list is
                        // filtered by status = "C" and masterid = id; any other role gets only the
                        // status filter.
                        switch (roleNumber) {
                            // 供应商、客户、物料只取主数据
                            case "SUPPLIER":
                            case "CUSTOMER":
                            case "MATERIAL":
                                filter = filter.and(QFilter.of("masterid = id"));
                                break;
                            default:
                                break;
                        }
                        showParameter.getListFilterParameter().getQFilters().add(filter);
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // Only a change of the dimension field resets the dependent fields and role filters.
            case KEY_DIMENSION_S:
                this.dimensionChange();
                break;
            default:
                break;
        }

    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType originalEntityType = e.getOriginalEntityType();
        // "dimensionid" is written by dimensionChange and afterSetModelValue; when it is blank the
        // original entity type is kept, so the role fields keep their design-time basedata.
        String dimensionIdStr = this.getPageCache().get("dimensionid");
        if (StringUtils.isBlank(dimensionIdStr)) {
            return;
        }
        MainEntityType newEntityType = null;
        // Works on a clone so that repointing the role properties leaves the original entity type
        // passed in the event untouched.
        try {
            newEntityType = (MainEntityType) originalEntityType.clone();
        } catch (final CloneNotSupportedException e1) {
            // The checked clone exception is rethrown unchecked, which fails the form load.
            throw new RuntimeException(e1);
        }
        DimensionEntryFieldMapper dimensionEntryFieldMapper = new DimensionEntryFieldMapper(
                Long.valueOf(dimensionIdStr));
        List<String> roleNumbers = dimensionEntryFieldMapper.getRoleNumbers();
        // For each role, the multi-basedata property and its inner "fbasedataid" item property are
        // pointed at the role's basedata entity, with its complex type and ref id property, so the
        // stored ids resolve against that entity.
        for (String roleNumber : roleNumbers) {
            String fieldTypeKey = dimensionEntryFieldMapper.getFieldTypeKey(roleNumber);
            String baseDataKey = dimensionEntryFieldMapper.getBaseDataKey(fieldTypeKey);
            String roleFilterKey = dimensionEntryFieldMapper.getRoleFilterKey(roleNumber);
            // The cast requires every role filter key of the dimension to name a MulBasedataProp
            // in the entity type.
            MulBasedataProp prop = (MulBasedataProp) newEntityType.getProperty(roleFilterKey);
            prop.setBaseEntityId(baseDataKey);
            BasedataProp bPropMul = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
            bPropMul.setBaseEntityId(baseDataKey);
            bPropMul.setComplexType(EntityMetadataCache.getDataEntityType(baseDataKey));
            IDataEntityProperty refProp = prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid_id");
            bPropMul.setRefIdProp(refProp);
            bPropMul.setRefIdPropName(refProp.getName());
            LocaleString roleDisplayName = dimensionEntryFieldMapper
                    .getRoleDisplayName(dimensionEntryFieldMapper.getRoleFieldKey(roleNumber));
            // Sets the display name on the control's property; dimensionChange and
            // afterSetModelValue also set the control caption.
            FieldEdit control = (FieldEdit) this.getControl(roleFilterKey);
            ((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);
        }

        e.setNewEntityType(newEntityType);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The "createbillno" column opens the bill that created the row
        // (createentitykey/createbillid); any other hyperlink column opens the row's own bill
        // (entityid/billid).
        String fieldName = event.getFieldName();
        ReportList reportList = (ReportList) event.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(event.getRowIndex());

        // 组装表单
        BillShowParameter param = new BillShowParameter();
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setHasRight(true);
        String formId;
        Long billId;
        if ("createbillno".equals(fieldName)) {
            // The entity's number is used as the form id of the bill to show.
            formId = rowData.getDynamicObject("createentitykey").getString("number");
            billId = rowData.getLong("createbillid");
        } else {
            formId = rowData.getDynamicObject("entityid").getString("number");
            billId = rowData.getLong("billid");
        }
        param.setFormId(formId);
        param.setPkId(billId);

        this.getView().showForm(param);
    }

    /**
     * @desc : 查询验证<br>
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Both the filter info and the model must hold a dimension; if either is missing, the same
        // tip is shown and the query is blocked.
        FilterInfo filterInfo = queryParam.getFilter();
        // 验证查询条件里是否有指定信用控制维度
        if (filterInfo.getString(KEY_DIMENSION_S) == null
                || this.getModel().getValue(KEY_DIMENSION_S) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请指定信用控制维度。", "AnalyseSumReportPlugin_0",
                    "scmc-ccm-report", new Object[0]));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        final FormOperate op = (FormOperate) e.getSource();
        if ("refresh".equals(op.getOperateKey())) {
            this.processSumLinkedFilter(e, op.getOperateKey());
            // 验证当前维度与预查询维度是否一致，不一致终止查询
            DynamicObject dimension = (DynamicObject) this.getModel().getValue(KEY_DIMENSION_S);
            // Refresh is cancelled unless the model's dimension pk string matches the one
            // beforeQuery recorded; e.g. query with dimension 100, switch to 200, refresh →
            // cancelled, and before any query the cache is empty, so refresh is cancelled as well.
            if (dimension == null
                    || dimension.getPkValue() == null
                    || this.getPageCache().get(KEY_QUERY_DIMENSION) == null
                    || !this.getPageCache().get(KEY_QUERY_DIMENSION).equals(dimension.getPkValue().toString())) {
                e.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("信用控制维度发生变化，请重新查询。", "AnalyseDetailReportPlugin_16", "scmc-ccm-report",
                                new Object[0]));
            }
        }
    }

    /**
     * Returns early when the page was opened from the summary report's hyperlink (cache value
     * "true"), when there is no query parameter, or when it has no filter.
     */
    private void processSumLinkedFilter(BeforeDoOperationEventArgs e, String operateKey) {
        if ("refresh".equals(operateKey)) {
            String linkedFlag = this.getPageCache().get(SUM_REPORT_LINKE_KEY);
            if (StringUtils.isNotEmpty(linkedFlag) && "true".equals(linkedFlag)) {
                return;
            }

            if (this.getQueryParam() == null) {
                return;
            }

            FilterInfo filter = this.getQueryParam().getFilter();
            if (filter == null) {
                return;
            }
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // The dimension is used without a null check here; verifyQuery is what requires one to be
        // set.
        DynamicObject dimension = (DynamicObject) this.getModel().getValue(KEY_DIMENSION_S);
        if (dimension.getPkValue() != null) {
            // This cached id is what beforeDoOperation checks on refresh.
            this.getPageCache().put(KEY_QUERY_DIMENSION, dimension.getPkValue().toString());// 记录当前查询的维度ID
        }
        DynamicObjectCollection schema = (DynamicObjectCollection) this.getModel().getValue("schema_s");
        DynamicObjectCollection currency = (DynamicObjectCollection) this.getModel().getValue(KEY_CURRENCY_S);
        // Hands the raw scheme, dimension and currency selections to the query side under the keys
        // "scheme", "dimension" and "currency".
        queryParam.getCustomParam().put("scheme", schema);
        queryParam.getCustomParam().put("dimension", dimension);
        queryParam.getCustomParam().put("currency", currency);

        // filters
        List<QFilter> pageFs = new ArrayList<>();
        QFilter dimensionFilter = new QFilter(KEY_DIMENSION_S, "=", dimension.getPkValue());
        pageFs.add(dimensionFilter);

        // Selected schemes filter by their ids; an empty selection falls back to the same check
        // type, status and org permission rules the scheme F7 uses, applied through "scheme."
        // paths.
        if (schema.size() > 0) {
            QFilter schemeFilter = new QFilter("scheme", "in",
                    schema.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
            pageFs.add(schemeFilter);
        } else {
            // 方案过滤：信用控制方式类型
            QFilter schemeFilter = new QFilter("scheme.checktype.number",
                    "in", new String[]{"KZFW001", "KZFW002", "KZFW006"})
                    .and(new QFilter("scheme.status", "=", StatusEnum.AUDIT.getValue()));
            String appId = this.getView().getFormShowParameter().getAppId();
            HasPermOrgResult permOrgResult = PermissionHelper.getAllPermOrgs(KEY_ANALYSE_DETAIL, appId,
                    "47150e89000000ac");
            if (!permOrgResult.hasAllOrgPerm()) {
                schemeFilter.and("scheme.mainorg", "in", permOrgResult.getHasPermOrgs());
            }
            pageFs.add(schemeFilter);
        }
        // A currency filter is added only when at least one currency is selected.
        if (currency != null && currency.size() > 0) {
            QFilter currencyFilter = new QFilter("scheme.currency", "in",
                    currency.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
            pageFs.add(currencyFilter);
        }
        ReportList rptList = (ReportList) this.getControl("reportlistap");
        List<AbstractReportColumn> columns = rptList.getColumns();
        // Only plain ReportColumn entries contribute field keys; columns of other kinds are
        // skipped.
        Set<String> columnKeys = new HashSet<>(columns.size());
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn column = columns.get(i);
            if (column instanceof ReportColumn) {
                String fieldKey = ((ReportColumn) column).getFieldKey();
                columnKeys.add(fieldKey);
            }
        }
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        List<String> roleNumbers = fieldMapper.getRoleNumbers();
        List<AbstractReportColumn> dimensionColumns = new ArrayList<>(roleNumbers.size());
        // Each role's selected ids are always put in the custom parameters under the role field
        // key, as an empty list when nothing is selected; a query filter and a new column are
        // added only for roles whose column is not already in the list.
        for (String roleNumber : roleNumbers) {
            String roleFieldKey = fieldMapper.getRoleFieldKey(roleNumber);
            DynamicObjectCollection roleCol = (DynamicObjectCollection) this.getModel()
                    .getValue(fieldMapper.getRoleFilterKey(roleNumber));
            queryParam.getCustomParam().put(roleFieldKey,
                    roleCol.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
            if (!columnKeys.contains(roleFieldKey)) {
                String baseDataKey = fieldMapper.getBaseDataKey(roleNumber);
                // The new column is typed as basedata of the role's entity and captioned with the
                // role's display name.
                ReportColumn baseDataColumn = ReportColumn.createBaseDataColumn(roleFieldKey, baseDataKey);
                baseDataColumn.setCaption(fieldMapper.getRoleDisplayName(roleFieldKey));
                dimensionColumns.add(baseDataColumn);

                DynamicObjectCollection roleCollection = (DynamicObjectCollection) this.getModel()
                        .getValue(fieldMapper.getRoleFilterKey(roleNumber));
                if (roleCollection.size() > 0) {
                    List<Long> pkIds = roleCollection.stream().map(d -> d.getLong("fbasedataid.id"))
                            .collect(Collectors.toList());
                    // Added only when values are selected, so an empty role field does not narrow
                    // the query.
                    QFilter roleFilter = new QFilter(fieldMapper.getRoleFieldKey(roleNumber), "in", pkIds);
                    queryParam.getCustomParam().put(fieldMapper.getRoleFieldKey(roleNumber), pkIds);
                    pageFs.add(roleFilter);
                }
            }
        }

        // 覆盖原有页面条件
        queryParam.getFilter().setQFilters(pageFs);
        // 添加维度列
        columns.addAll(1, dimensionColumns);
    }

    /**
     * Restores the filter state from a saved scheme object: it sets the dimension, caches its id
     * for getEntityType, recaptions each role field, and reloads that field's stored values from
     * basedata.
     */
    public void afterSetModelValue(DynamicObject scheme) {
        if (!CommonUtils.isNull(scheme)) {
            List<String> allFilterControlKeys = getAllFilterControlKeys();
            List<String> visibleKeys = new LinkedList<>();//显示的维度过滤字段
            // Starts as every role field key; each role of this dimension is moved from it to
            // visibleKeys, so the keys that remain are hidden.
            List<String> unVisibleKeys = allFilterControlKeys;//隐藏的维度过滤字段
            DynamicObject dimension = scheme.getDynamicObject(KEY_DIMENSION_S);
            this.getModel().setValue(KEY_DIMENSION_S, dimension);
            this.getPageCache().put("dimensionid", dimension.getString("id"));
            DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
            //角色编码
            List<String> roleNumbers = mapper.getRoleNumbers();
            for (String roleNubmer : roleNumbers) {
                String roleFilterKey = mapper.getRoleFilterKey(roleNubmer);//维度过滤字段key
                String roleFilterTypeKey = mapper.getBaseDataKey(roleNubmer);//维度类别id
                visibleKeys.add(roleFilterKey);//显示的维度字段
                unVisibleKeys.remove(roleFilterKey);
                //修改过滤字段caption
                LocaleString roleDisplayName = mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNubmer));
                FieldEdit control = (FieldEdit) this.getControl(roleFilterKey);
                control.setCaption(roleDisplayName);
                ((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);
                //给控件赋值，重新获取基础资料
                //1、取到过滤字段里面的原始值
                if (scheme.get(roleFilterKey) != null && scheme.get(roleFilterKey) instanceof MulBasedataDynamicObjectCollection) {
                    MulBasedataDynamicObjectCollection roleValueCol = (MulBasedataDynamicObjectCollection) scheme.get(roleFilterKey);
                    if (roleValueCol != null && roleValueCol.size() > 0) {
                        // Collecting the ids in a Set drops duplicates and skips entries without
                        // an "fbasedataid" object.
                        Set<Object> roleValueIDs = new HashSet<>(roleValueCol.size());
                        for (DynamicObject roDo : roleValueCol) {
                            if (roDo != null && roDo.get("fbasedataid") != null) {
                                roleValueIDs.add(((DynamicObject) roDo.get("fbasedataid")).getPkValue());
                            }
                        }
                        //2、根据基础资料ID和维度编码重构MulBasedataDynamicObjectCollection
                        Map<Object, DynamicObject> loadRoleDoMap = BusinessDataServiceHelper.loadFromCache(roleValueIDs.toArray(), roleFilterTypeKey);//获取基础资料
                        //重新组织MulBasedataDynamicObjectCollection
                        MulBasedataDynamicObjectCollection newRoleMulBDDoCol = new MulBasedataDynamicObjectCollection();
                        for (DynamicObject loadRoleDo : loadRoleDoMap.values()) {
                            newRoleMulBDDoCol.add(loadRoleDo);
                        }
                        //3、给控件赋值
                        if (newRoleMulBDDoCol != null && newRoleMulBDDoCol.size() >= 1) {
                            this.getModel().setValue(roleFilterKey, newRoleMulBDDoCol);
                        } else {
                            this.getModel().setValue(roleFilterKey, null);
                        }
                    } else {
                        this.getModel().setValue(roleFilterKey, null);
                    }
                } else {
                    this.getModel().setValue(roleFilterKey, null);
                }
            }
            // 显示维度过滤字段
            if (!visibleKeys.isEmpty()) {
                this.getView().setVisible(Boolean.TRUE, visibleKeys.toArray(new String[0]));
            }
            // 隐藏维度过滤字段
            if (!unVisibleKeys.isEmpty()) {
                this.getView().setVisible(Boolean.FALSE, unVisibleKeys.toArray(new String[0]));
            }
        }
    }

    /**
     * @desc : 获取所有查询过滤字段KEY <br>
     */
    private List<String> getAllFilterControlKeys() {

        // A new list is built on each call, so callers may remove keys from it freely.
        List<String> filterControlKeys = new LinkedList<>();

        // 取得单据实体字段集合
        final MainEntityType dataEntityType = this.getModel().getDataEntityType();
        final DataEntityPropertyCollection properties = dataEntityType.getProperties();

        for (final IDataEntityProperty prop : properties) {
            // Role filter fields are found by type and name prefix: each MulBasedataProp whose
            // name starts with "role".
            if (prop instanceof MulBasedataProp && prop.getName().startsWith("role")) {
                filterControlKeys.add(prop.getName());
            }
        }

        return filterControlKeys;
    }

    /**
     * @desc : 信用控制维度变化要触发的操作<br>
     */
    private void dimensionChange() {
        final IDataModel model = this.getModel();
        final IFormView view = this.getView();

        // 以下字段值跟维度有关系 必须清空重填
        // 币别
        model.setValue(KEY_CURRENCY_S, null);
        // 信用控制方案
        model.setValue(KEY_SCHEMA_S, null);

        // 取得当前信用控制维度
        final DynamicObject dimension = (DynamicObject) model.getValue(KEY_DIMENSION_S);
        List<String> allFilterControlKeys = this.getAllFilterControlKeys();
        // 维度过滤字段置空
        for (String key : allFilterControlKeys) {
            // Clears every role field, not only those of the new dimension, so values from the
            // previous dimension cannot linger in hidden fields.
            this.getModel().setValue(key, null);
        }

        List<String> visiableKeys = new LinkedList<>();//显示的维度过滤字段
        List<String> unvisiableKeys = allFilterControlKeys;//隐藏的维度过滤字段
        List<String> roleNumbers = new ArrayList<>();
        // 删除普通过滤条件中添加的维度数据
        final FilterGrid filterGrid = this.getView().getControl("commonfs");
        // Drops every common filter column whose fieldName starts with "role" or equals "isover",
        // then refreshes the grid; the cast requires each column to carry a String fieldName.
        List<Map<String, Object>> baseFilterColumns = filterGrid.getFilterColumns().stream()
                .filter(d -> !((String) d.get("fieldName")).startsWith("role")
                        && !((String) d.get("fieldName")).equals("isover"))
                .collect(Collectors.toList());
        filterGrid.setFilterColumns(baseFilterColumns);
        this.getView().updateView("commonfs");

        if (dimension != null) {
            // Cached for getEntityType; it is removed when the dimension is cleared so the
            // original entity type is used again.
            this.getPageCache().put("dimensionid", dimension.getString("id"));
            final DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
            roleNumbers = mapper.getRoleNumbers();
            for (String roleNumer : roleNumbers) {
                String roleFilterKey = mapper.getRoleFilterKey(roleNumer);//维度过滤字段key
                visiableKeys.add(roleFilterKey);//显示的维度字段
                unvisiableKeys.remove(roleFilterKey);
                //修改过滤字段caption
                LocaleString roleDisplayName = mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));
                FieldEdit control = (FieldEdit) this.getControl(roleFilterKey);
                control.setCaption(roleDisplayName);
                ((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);
                //清空控件值
                this.getModel().setValue(roleFilterKey, null);
            }
        } else {
            this.getPageCache().remove("dimensionid");
        }

        // 显示维度过滤字段
        if (!visiableKeys.isEmpty()) {
            // Roles of the current dimension are shown and all other role fields are hidden; with
            // no dimension, every role field is hidden.
            view.setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
        }
        // 隐藏维度过滤字段
        if (!unvisiableKeys.isEmpty()) {
            view.setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
        }
    }

    /**
     * Export hook: rows whose billno equals one of the three RPTLogic marker constants have billno
     * and createtime set to null, and every other row is exported unchanged; null data does
     * nothing.
     */
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
                                     NumberFormatProvider numberFormatProvider) {
        if (data != null) {
            for (DynamicObject rowData : data) {
                if (!RPTLogic.BILLNO_QUOTA.equals(rowData.getString("billno"))
                        && !RPTLogic.BILLNO_TEMPQUOTA.equals(rowData.getString("billno"))
                        && !RPTLogic.BILLNO_AVAILABLE.equals(rowData.getString("billno"))) {
                    continue;
                }
                rowData.set("billno", null);
                rowData.set("createtime", null);
            }
        }
    }
}
