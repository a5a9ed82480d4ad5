/*
 * Drives the filter panel and result grid of a credit-control analysis detail report. When a
 * scheme is picked, schemeChange copies its dimension, org function and currency into the filters,
 * shows one multi-select role filter per role of that dimension, and rebuilds the grouping and
 * quantity combo options. The page cache links the steps. schemeChange stores "dimensionid", which
 * getEntityType reads to retype the role fields. beforeQuery stores "now_query_dimension", which
 * beforeDoOperation checks on refresh. "LinkedFlag" tells processSumLinkedFilter whether to keep
 * the calculation-type filter. Other hooks restrict F7 lists, open the source bill from a
 * hyperlink, and relabel the quota summary rows on screen and in exports.
 */
package kd.scmc.ccm.report.analysedetail;

import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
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
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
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
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.common.consts.DevParamConstant;
import kd.scmc.ccm.common.enums.StatusEnum;
import kd.scmc.ccm.common.helper.DevParamServiceHelper;
import kd.scmc.ccm.common.helper.PermissionHelper;
import kd.scmc.ccm.report.ReportField;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the report form plugin and also as its own F7 and hyperlink listener; registerListener
 * wires these two roles to the scheme, role and report-list controls.
 */
public class AnalyseDetailReportPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Used only by packageData to log how long each cell packaging call takes.
     */
    private static final Log logger = LogFactory.getLog(AnalyseDetailReportPlugin.class);

    /**
     * Resource project key passed to every ResManager.loadKDString call in this class.
     */
    private static final String SYSTEM = "scmc-ccm-report";

    /**
     * Form key passed to the permission lookup when the scheme F7 list is filtered by permitted
     * organisations.
     */
    private static final String KEY_ANALYSE_DETAIL = "ccm_analyse_detail_new";
    /**
     * Filter field holding the credit-control scheme; it drives nearly every other step, and
     * beforeF7Select uses it to tell the scheme F7 from the role F7s.
     */
    private static final String KEY_SCHEMA_S = "schema_s";
    /**
     * Filter field holding the analysis dimension copied from the scheme; beforeDoOperation
     * compares its PK with the last queried one.
     */
    private static final String KEY_DIMENSION_S = "dimension_s";
    private static final String KEY_ORGFUNC_S = "orgfunc_s";
    private static final String KEY_CURRENCY_S = "currency_s";

    /**
     * Page-cache key for the PK (as a string) of the dimension used by the last query; beforeQuery
     * writes it, and beforeDoOperation reads it on refresh.
     */
    private static final String KEY_QUERY_DIMENSION = "now_query_dimension";

    @Override
    public void registerListener(EventObject e) {
        // Attaches this plugin as F7 listener to the scheme field and the four role filter fields.
        // The role fields get their list filters in beforeF7Select.
        super.registerListener(e);
        BasedataEdit schema = (BasedataEdit) getView().getControl(KEY_SCHEMA_S);
        // The scheme control is attached only when it exists on the form.
        if (schema != null) {
            schema.addBeforeF7SelectListener(this);
        }
        MulBasedataEdit role0 = (MulBasedataEdit) getView().getControl("role0_s");
        role0.addBeforeF7SelectListener(this);

        MulBasedataEdit role1 = (MulBasedataEdit) getView().getControl("role1_s");
        role1.addBeforeF7SelectListener(this);

        MulBasedataEdit role2 = (MulBasedataEdit) getView().getControl("role2_s");
        role2.addBeforeF7SelectListener(this);

        MulBasedataEdit role3 = (MulBasedataEdit) getView().getControl("role3_s");
        role3.addBeforeF7SelectListener(this);

        // Clicks on hyperlink cells of the result grid go to hyperLinkClick.
        ReportList list = getControl("reportlistap");
        list.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs schemeChange right after the model is built, so role controls, combos and derived
        // fields match whatever scheme the form starts with, including values passed in through a
        // ReportShowParameter.
        super.afterCreateNewData(e);
        schemeChange();
    }

    /**
     * 信控方案增加权限过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Branches on the property name. The scheme field gets a check-type, audit-status and
        // optional organisation filter. Any other field is treated as a role filter and gets a
        // status filter when it matches a role of the selected dimension.
        String name = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // App id of the form, needed by the organisation permission lookup below.
        String appId = this.getView().getFormShowParameter().getAppId();
        //信控方案
        if (KEY_SCHEMA_S.equals(name)) {
            // Offers only schemes whose check type number is one of these three; the same three
            // numbers are the ones schemeChange and afterSetModelValue recognise when building
            // amount or quantity options.
            QFilter filter1 = new QFilter("checktype.number", "in", new String[]{"KZFW001", "KZFW003", "KZFW010"});
            //信控方案F7点击时，是否启用权限过滤
            if ("true".equals(DevParamServiceHelper.getValue(DevParamConstant.REPORT_SCHEMEF7_ENABLE_PERMISSION))) {
                HasPermOrgResult permOrgResult = PermissionHelper.getAllPermOrgs(KEY_ANALYSE_DETAIL, appId, "47150e89000000ac");
                // A user with permission on all organisations gets no mainorg restriction;
                // otherwise only schemes whose main org is in the permitted set are listed.
                if (!permOrgResult.hasAllOrgPerm()) {
                    filter1.and("mainorg", "in", permOrgResult.getHasPermOrgs());
                }
            }
            QFilter filter2 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
            // The check-type filter, optionally narrowed by mainorg, is ANDed with the
            // audited-status filter and added to the list's existing filters.
            showParameter.getListFilterParameter().getQFilters().add(filter1.and(filter2));
        } else {
            //信用维度五值
            Object scheme = this.getModel().getValue("schema_s");
            // Without a scheme there is no dimension to map roles from, so the role F7 opens
            // unfiltered; this also keeps getMapper from reading a null scheme.
            if (ObjectUtils.isEmpty(scheme)) {
                return;
            }
            //获取选中信控方案的信控分析维度
            DimensionEntryFieldMapper mapper = getMapper();
            List<String> roleNumbers = mapper.getRoleNumbers();
            // Finds the role whose filter key matches the clicked field, ignoring case; if no role
            // of the dimension matches, no filter is added.
            for (String roleNumber : roleNumbers) {
                if (!name.equalsIgnoreCase(mapper.getRoleFilterKey(roleNumber))) {
                    continue;
                }
                // Role lists show only records whose status is "C".
                QFilter filter = new QFilter("status", "=", "C");
                switch (roleNumber) {
                    case "SUPPLIER":
                    case "CUSTOMER":
                    case "MATERIAL":
                        // For these three roles the list is further limited to records whose
                        // masterid equals their own id.
                        filter = filter.and(QFilter.of("masterid = id"));
                        break;
                }
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Two properties react here: a change to the shown columns narrows the summary columns,
        // and a scheme change resets the whole filter panel.
        String key = e.getProperty().getName();
        switch (key) {
            case "showkeycols":
                // 获取当前展示字段
                IDataModel model = this.getModel();
                // Both combo values are parsed into sets of column keys; sumKeyCols is a mutable
                // set that retainAll changes below.
                Set<String> sumKeyCols = ReportUtil.parseCombColVal(model, "sumkeycols");
                Set<String> showKeyCols = ReportUtil.parseCombColVal(model, "showkeycols");
                // Summary-column options are cut down to the columns currently shown.
                fillComboItem("sumkeycols", colConf -> showKeyCols.contains(colConf.getCol()));

                // retainAll returns true only when something was removed, so the model is written
                // only on a real change. For example, sum {billno, creator} and show {billno}
                // leave {billno}, which is written back as ",billno,"; an empty result is written
                // as null.
                boolean result = sumKeyCols.retainAll(showKeyCols);
                if (result) {
                    model.setValue("sumkeycols", sumKeyCols.isEmpty() ? null : "," + StringUtils.join(sumKeyCols, ",") + ",");
                }
                break;
            // 方案有变化处理
            case KEY_SCHEMA_S:
                // A new scheme rebuilds role controls, derived fields and combo options through
                // schemeChange.
                schemeChange();
                break;
            default:
                break;
        }

    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Retypes the role filter properties of the form entity to the base data entities mapped
        // by the dimension cached under "dimensionid", so the model's role fields hold records of
        // the right type.
        super.getEntityType(e);

        MainEntityType originalEntityType = e.getOriginalEntityType();

        String dimensionIdStr = getPageCache().get("dimensionid");
        // With no cached dimension, such as before any scheme is chosen, the original entity type
        // is kept.
        if (StringUtils.isBlank(dimensionIdStr)) {
            return;
        }

        MainEntityType newEntityType = null;
        try {
            // The changes go to a clone, so the MainEntityType passed in is left untouched.
            newEntityType = (MainEntityType) originalEntityType.clone();
        } catch (CloneNotSupportedException e1) {

            // The checked clone exception is rethrown unchecked, so a failure stops entity type
            // creation.
            throw new RuntimeException(e1);

        }
        // 信控分析维度映射关系
        DimensionEntryFieldMapper dimensionEntryFieldMapper = new DimensionEntryFieldMapper(Long.valueOf(dimensionIdStr));
        // 维度中配置的维度五值的角色编码
        List<String> roleNumbers = dimensionEntryFieldMapper.getRoleNumbers();
        // For each role of the dimension, the mapper supplies the field type key, the base data
        // key derived from it, and the role filter field to retype.
        for (String roleNumber : roleNumbers) {
            // 根据角色获取角色字段类型
            String fieldTypeKey = dimensionEntryFieldMapper.getFieldTypeKey(roleNumber);
            // 基础资料类型
            String baseDataKey = dimensionEntryFieldMapper.getBaseDataKey(fieldTypeKey);
            // 角色的过滤字段
            String roleFilterKey = dimensionEntryFieldMapper.getRoleFilterKey(roleNumber);

            // The role filter property is expected to be multi-select base data.
            MulBasedataProp prop = (MulBasedataProp) newEntityType.getProperty(roleFilterKey);
            prop.setBaseEntityId(baseDataKey);
            // The inner "fbasedataid" property of each collection item must be retargeted as well:
            // its entity id, complex type and ref-id property ("fbasedataid_id"). The multi-select
            // property and its items then agree on the base data type.
            BasedataProp bPropMul = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
            bPropMul.setBaseEntityId(baseDataKey);
            bPropMul.setComplexType(EntityMetadataCache.getDataEntityType(baseDataKey));
            IDataEntityProperty refProp = prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid_id");
            bPropMul.setRefIdProp(refProp);
            bPropMul.setRefIdPropName(refProp.getName());

            // The caption comes from the dimension's display name for the role's field key and is
            // set on the control's property.
            LocaleString roleDisplayName = dimensionEntryFieldMapper.getRoleDisplayName(dimensionEntryFieldMapper.getRoleFieldKey(roleNumber));

            FieldEdit control = getControl(roleFilterKey);
            ((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);

        }

        // Handing back the clone makes the framework build the model from the retyped metadata.
        e.setNewEntityType(newEntityType);

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Opens the business bill behind the clicked row in a new main tab, read-only. The form id
        // is taken from the number of the row's "billkey" object and the PK from "billid".
        ReportList reportList = (ReportList) event.getSource();
        IReportListModel reportModel = reportList.getReportModel();

        // 行数据
        DynamicObject rowData = reportModel.getRowData(event.getRowIndex());

        BillShowParameter param = new BillShowParameter();
        param.setFormId(rowData.getDynamicObject("billkey").getString("number"));
        param.setPkId(rowData.getString("billid"));
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setHasRight(true);
        this.getView().showForm(param);

    }

    /**
     * 查询前置校验
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The query is rejected with a tip unless a scheme is present both in the submitted filter
        // and in the model. beforeQuery and packageData depend on this, since they read the scheme
        // without a null check.
        FilterInfo filterInfo = queryParam.getFilter();
        if (filterInfo.getString("schema_s") == null || this.getModel().getValue("schema_s") == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请指定信控方案。","AnalyseDetailReportPlugin_0",SYSTEM,new Object[0]));
            return false;
        }
        return super.verifyQuery(queryParam);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {

        // Only the "refresh" operation is handled. It first clears the calculation-type filter,
        // then blocks the refresh if the dimension differs from the one used by the last query.
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        if ("refresh".equals(op.getOperateKey())) {
            this.processSumLinkedFilter(e, op.getOperateKey());
            DynamicObject dimension = (DynamicObject) this.getModel().getValue(KEY_DIMENSION_S);
            // Cancels when there is no dimension, when no query has yet stored a dimension, or
            // when the stored PK string differs. For example, a query run with dimension 100
            // stores "100"; switching to a scheme whose dimension is 200 then makes refresh cancel
            // until the user queries again.
            if (dimension == null || dimension.getPkValue() == null || this.getPageCache().get(KEY_QUERY_DIMENSION) == null
                    ||! this.getPageCache().get(KEY_QUERY_DIMENSION).equals(dimension.getPkValue().toString())) {
                // 刷新操作时校验当前的分析维度是否与已查询的数据维度一致
                e.setCancel(true);
                getView().showTipNotification(
                        ResManager.loadKDString("信用控制维度发生变化，请重新查询。",
                                "AnalyseDetailReportPlugin_16",
                                SYSTEM, new Object[0]));
            }
        }
    }

    /**
     * 合计行到链接行处理
     */
    private void processSumLinkedFilter(BeforeDoOperationEventArgs e, String operateKey) {
        // On refresh the "caltype_s" value is blanked in the current query filter, so a plain
        // refresh does not keep the calculation type. When "LinkedFlag" is "true", set by
        // afterSetModelValue for a linked entry, the value is kept. A null query param, filter or
        // filter item ends the method without change.
        if ("refresh".equals(operateKey)) {
            String linkedFlag = this.getPageCache().get("LinkedFlag");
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
            FilterItemInfo caltype_s = filter.getFilterItem("caltype_s");
            if (caltype_s == null) {
                return;
            }
            caltype_s.setValue("");
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // Passes scheme, dimension, currency, selected bills and direction to the query through
        // custom params. It then records the queried dimension and builds the page filters and
        // extra base-data columns for the dimension's roles.
        super.beforeQuery(queryParam);

        DynamicObject schema = (DynamicObject) this.getModel().getValue("schema_s");
        // The scheme is assumed non-null here, which verifyQuery enforces before a query runs.
        DynamicObject dimension = schema.getDynamicObject("dimension");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency_s");
        DynamicObjectCollection bills = (DynamicObjectCollection) this.getModel().getValue("billkey_s");

        String direction = (String) this.getModel().getValue("direction_s");

        // 传递信控方案、维度、币别、业务单据、信用方向
        queryParam.getCustomParam().put("scheme", schema);
        queryParam.getCustomParam().put("dimension", dimension);
        queryParam.getCustomParam().put("currency", currency);
        queryParam.getCustomParam().put("bills", bills);
        queryParam.getCustomParam().put("direction", direction);

        if (dimension.getPkValue() != null) {
            // Stored so that beforeDoOperation can detect a dimension change before a refresh.
            this.getPageCache().put(KEY_QUERY_DIMENSION, dimension.getPkValue().toString());
        }

        //处理列
        List<QFilter> pageFs = new ArrayList();
        // Every query is limited to the selected scheme; role filters are appended to this list
        // below.
        QFilter schemaFilter = new QFilter("scheme", "=", schema.getPkValue());
        pageFs.add(schemaFilter);
        ReportList rptList = getControl("reportlistap");
        List<AbstractReportColumn> columns = rptList.getColumns();
        // Field keys of the existing plain report columns, used so that role columns are not added
        // twice when the query runs again.
        Set<String> columnKeys = new HashSet<>(columns.size());
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn column = columns.get(i);
            if (column instanceof ReportColumn) {
                String fieldKey = ((ReportColumn) column).getFieldKey();
                columnKeys.add(fieldKey);
            }
        }
        //从信用维度方案取维度查询条件
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        List<String> roleNumbers = fieldMapper.getRoleNumbers();
        List<AbstractReportColumn> dimensionColumns = new ArrayList<>(roleNumbers.size());
        for (String roleNumber : roleNumbers) {
            // 设置维度信息
            String roleFieldKey = fieldMapper.getRoleFieldKey(roleNumber);

            DynamicObjectCollection roleCol = (DynamicObjectCollection) this.getModel().getValue(fieldMapper.getRoleFilterKey(roleNumber));
            // The selected ids of each role are always passed under the role's field key, as a
            // possibly empty list.
            queryParam.getCustomParam().put(roleFieldKey, roleCol.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
            // Only roles without a column yet get a new base-data column captioned with the
            // dimension's display name. In that same branch, a non-empty selection adds an "in"
            // QFilter on the role field and passes the same id list again.
            if (!columnKeys.contains(roleFieldKey)) {
                String baseDataKey = fieldMapper.getBaseDataKey(roleNumber);
                ReportColumn baseDataColumn = ReportColumn.createBaseDataColumn(roleFieldKey, baseDataKey);
                baseDataColumn.setCaption(fieldMapper.getRoleDisplayName(roleFieldKey));
                dimensionColumns.add(baseDataColumn);

                //设置基础数据字段过滤
                DynamicObjectCollection roleCollection = (DynamicObjectCollection) this.getModel().getValue(fieldMapper.getRoleFilterKey(roleNumber));
                if (roleCollection.size() > 0) {
                    List<Long> pkIds = roleCollection.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList());
                    QFilter roleFilter = new QFilter(fieldMapper.getRoleFieldKey(roleNumber), "in", pkIds);
                    queryParam.getCustomParam().put(fieldMapper.getRoleFieldKey(roleNumber), pkIds);
                    pageFs.add(roleFilter);
                }

            }
        }
        // Replaces the filter's QFilters with the scheme filter plus any role filters collected
        // above.
        queryParam.getFilter().setQFilters(pageFs);
        // Role columns are inserted after the first column; for example, [A, B] with two new roles
        // becomes [A, R1, R2, B].
        columns.addAll(1, dimensionColumns);

    }

    /**
     * With a non-blank calculation type, marks the page as linked and runs schemeChange. Otherwise
     * it shows and captions the role controls, copies role selections from the passed object into
     * the model, and rebuilds the grouping options. A null argument or no scheme in the model ends
     * it early.
     */
    public void afterSetModelValue(DynamicObject scheme) {
        if (scheme == null) {
            return;
        }
        if (!kd.bos.dataentity.utils.StringUtils.isBlank(this.getModel().getValue("caltype_s"))) {
            // "true" here makes processSumLinkedFilter keep the calculation-type filter on the
            // next refresh.
            getPageCache().put("LinkedFlag", "true");
            schemeChange();
            return;
        }
        List<String> allFilterControlKeys = getAllFilterControlKeys();
        List<String> visiableKeys = new LinkedList<>();
        // Both names point to the same new list from getAllFilterControlKeys, so removing a key
        // marks it visible and what is left is hidden below.
        List<String> unvisiableKeys = allFilterControlKeys;

        List<ComboItem> combos = new ArrayList<>(16);

        DynamicObject schema = (DynamicObject) this.getModel().getValue(KEY_SCHEMA_S);
        if (schema == null) {
            return;
        }
        DynamicObject checkType = schema.getDynamicObject("checktype");

        DynamicObject dimension = schema.getDynamicObject("dimension");
        if (dimension != null) {
            // Cached for getEntityType, which reshapes the role fields by this dimension.
            getPageCache().put("dimensionid", dimension.getString("id"));

            //设置基础资料维度

            // 映射关系
            DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
            List<String> roleNumbers = mapper.getRoleNumbers();
            // For each role the control is shown and captioned, a grouping option is added, and
            // the model value is reset from the passed object.
            for (String roleNumer : roleNumbers) {
                // 维度控件信息
                String roleFilterKey = mapper.getRoleFilterKey(roleNumer);
                String roleFilterTypeKey = mapper.getBaseDataKey(roleNumer);

                visiableKeys.add(roleFilterKey);
                unvisiableKeys.remove(roleFilterKey);
                // 维度控件名称
                LocaleString roleDisplayName = mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));
                FieldEdit control = getControl(roleFilterKey);
                control.setCaption(roleDisplayName);
                ((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);

                // 分组信息项处理
                combos.add(new ComboItem(roleDisplayName, mapper.getRoleFieldKey(roleNumer)));

                // 给维度的字段特殊处理
                if (scheme.get(roleFilterKey) != null && scheme.get(roleFilterKey) instanceof MulBasedataDynamicObjectCollection) {
                    MulBasedataDynamicObjectCollection roleValueCol = (MulBasedataDynamicObjectCollection) scheme.get(roleFilterKey);
                    //信用方案维度多值基础资料不为空的时候
                    if (roleValueCol != null && roleValueCol.size() > 0) {
                        // The ids are taken from each item's "fbasedataid"; items without one are
                        // skipped, and the Set drops repeated ids.
                        Set<Object> roleValueIDs = new HashSet<>(roleValueCol.size());
                        for (DynamicObject roDo : roleValueCol) {
                            if (roDo != null && roDo.get("fbasedataid") != null) {
                                roleValueIDs.add(((DynamicObject) roDo.get("fbasedataid")).getPkValue());
                            }
                        }
                        // The base data records are reloaded from cache by id under the role's
                        // base data key, and the loaded records make up the new collection.
                        Map<Object, DynamicObject> loadRoleDoMap = BusinessDataServiceHelper.loadFromCache(roleValueIDs.toArray(), roleFilterTypeKey);
                        final MulBasedataDynamicObjectCollection newRoleMulBDDoCol = new MulBasedataDynamicObjectCollection();
                        for (DynamicObject loadRoleDo : loadRoleDoMap.values()) {
                            newRoleMulBDDoCol.add(loadRoleDo);
                        }
                        // Ids that load nothing leave the role filter empty.
                        if (newRoleMulBDDoCol == null || newRoleMulBDDoCol.size() < 1) {
                            this.getModel().setValue(roleFilterKey, null);
                        } else {
                            this.getModel().setValue(roleFilterKey, newRoleMulBDDoCol);
                        }
                    } else {
                        this.getModel().setValue(roleFilterKey, null);
                    }
                } else {
                    this.getModel().setValue(roleFilterKey, null);
                }
            }
        }

        // Role controls of the dimension are shown and all other role filter controls are hidden,
        // the same as in schemeChange.
        if (!visiableKeys.isEmpty()) {
            getView().setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
        }
        if (!unvisiableKeys.isEmpty()) {
            getView().setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
        }

        //业务单据
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("信控方案", "AnalyseDetailReportPlugin_1", SYSTEM, new Object[0])), "scheme"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("单据编号", "AnalyseDetailReportPlugin_3", SYSTEM, new Object[0])), "billno"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("业务单据", "AnalyseDetailReportPlugin_4", SYSTEM, new Object[0])), "billkey"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("单据操作", "AnalyseDetailReportPlugin_5", SYSTEM, new Object[0])), "billop"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("信用方向", "AnalyseDetailReportPlugin_6", SYSTEM, new Object[0])), "direction"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("额度类型", "AnalyseDetailReportPlugin_7", SYSTEM, new Object[0])), "quotatype"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("单据操作时间", "AnalyseDetailReportPlugin_8", SYSTEM, new Object[0])), "createtime"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("操作人", "AnalyseDetailReportPlugin_9", SYSTEM, new Object[0])), "creator"));

        // The first and third check-type numbers add currency grouping options and amount columns;
        // the second adds a unit option and a quantity column. Any other number leaves the
        // quantity combo with no options.
        if (checkType != null) {
            String checkTypeNumber = checkType.getString("number");
            ComboEdit showqtyItem = getView().getControl("showqtycols");
            List<ComboItem> showqtyCombos = new ArrayList<>(8);
            if ("KZFW001".equals(checkTypeNumber) || "KZFW010".equals(checkTypeNumber)) {
                combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("原币", "AnalyseDetailReportPlugin_10", SYSTEM, new Object[0])), "originalcurrency_amt"));
                combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("折算币", "AnalyseDetailReportPlugin_11", SYSTEM, new Object[0])), "convertedcurrency_amt"));

                showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("原币金额", "AnalyseDetailReportPlugin_12", SYSTEM, new Object[0])), "original_amt"));
                showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("折算币金额", "AnalyseDetailReportPlugin_13", SYSTEM, new Object[0])), "converted_amt"));
            } else if ("KZFW003".equals(checkTypeNumber)) {
                combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("计量单位", "AnalyseDetailReportPlugin_14", SYSTEM, new Object[0])), "measureunit_qty"));
                showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("数量", "AnalyseDetailReportPlugin_15", SYSTEM, new Object[0])), "converted_qty"));
            }
            showqtyItem.setComboItems(showqtyCombos);
        }

        //分组信息项
        ComboEdit showkeyItem = getView().getControl("showkeycols");
        showkeyItem.setComboItems(combos);

        ComboEdit sumkeyItem = getView().getControl("sumkeycols");
        sumkeyItem.setComboItems(combos);

        //加载合计行，根据显示行查询过滤显示行
        Set<String> showKeyCols = ReportUtil.parseCombColVal(this.getModel(), "showkeycols");
        fillComboItem("sumkeycols", colConf -> showKeyCols.contains(colConf.getCol()));

        // Clearing the flag means a later refresh clears the calculation-type filter again.
        getPageCache().put("LinkedFlag", "");
    }

    /**
     * Builds the dimension mapper from the scheme currently in the model; the caller must make
     * sure a scheme with a dimension is selected.
     */
    private DimensionEntryFieldMapper getMapper() {
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("schema_s");
        // 信用控制方案的 信控分析维度
        DynamicObject dimension = scheme.getDynamicObject("dimension");
        // 映射关系
        DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        return mapper;
    }

    /**
     * Collects names of multi-select base data properties whose name starts with "role" (for
     * example role0_s). The result is a new list that callers change freely.
     */
    private List<String> getAllFilterControlKeys() {
        // 维度控件信息
        List<String> filterControlKeys = new LinkedList();
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        // 属性
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof MulBasedataProp && prop.getName().startsWith("role")) {
                filterControlKeys.add(prop.getName());
            }
        }
        return filterControlKeys;
    }

    /**
     * Predicate over report column configs, used by fillComboItem to choose which columns become
     * options.
     */
    private interface ColFilter {
        boolean filter(BigTableColConf colConf);
    }

    private void fillComboItem(String comboCol, ColFilter filter) {
        // Loads the report column config for this form's entity and renames role columns to the
        // dimension's display names. The columns that pass the filter become the combo's options.
        // Without a scheme or dimension the combo is left unchanged.
        ReportConf conf = ReportDataHandle.loadReportConf(this.getModel().getDataEntityType().getName());
        DynamicObject schema = (DynamicObject) this.getModel().getValue("schema_s");
        if (schema == null) {
            return;
        }
        DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension_s");
        if (dimension == null) {
            return;
        }
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());

        List<ComboItem> combos = new ArrayList<>(16);
        List<BigTableColConf> bigTableColConfs = conf.getBigTableColConf();
        for (BigTableColConf colConf : bigTableColConfs) {
            if (fieldMapper.getRoleFieldKeys().contains(colConf.getCol())) {
                // The display name is written into the loaded column config itself before it is
                // used as the option text.
                colConf.setColName(fieldMapper.getRoleDisplayName(colConf.getCol()).getLocaleValue());
            }
            if (filter.filter(colConf)) {
                combos.add(new ComboItem(new LocaleString(colConf.getColName()), colConf.getCol()));
            }
        }

        ComboEdit item = getView().getControl(comboCol);
        item.setComboItems(combos);
    }

    /**
     * 信控方案变更处理
     */
    private void schemeChange() {
        // Resets the filter panel to the scheme in the model. Values that depend on the scheme are
        // cleared, and role filter columns are removed from the common filter grid. Then the
        // dimension's role controls and the grouping and quantity options are rebuilt and
        // preselected.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        ReportShowParameter rsp = null;
        ReportQueryParam queryParam = null;
        FilterInfo filter = null;
        //根据已选的查询条件设置默认值
        if (this.getView().getFormShowParameter() instanceof ReportShowParameter) {
            rsp = (ReportShowParameter) this.getView().getFormShowParameter();
        }
        if (rsp != null) {
            queryParam = rsp.getReportQueryParam();
        }
        if (queryParam != null) {
            filter = queryParam.getFilter();
        }

        // Cleared first so that a scheme without a dimension, or no scheme, leaves these fields
        // empty.
        model.setValue("dimension_s", null);
        model.setValue("orgfunc_s", null);
        model.setValue("currency_s", null);

        DynamicObject schema = (DynamicObject) model.getValue("schema_s");
        // 信用分析维度
        DynamicObject dimension = null;
        // 控制类型
        DynamicObject checkType = null;
        if (schema != null) {
            dimension = schema.getDynamicObject("dimension");
            checkType = schema.getDynamicObject("checktype");
        }

        // 所有的过滤控件
        List<String> allFilterControlKeys = getAllFilterControlKeys();
        // 清除控件上的值
        for (String key : allFilterControlKeys) {
            this.getModel().setValue(key, null);
        }

        // 控件显示、隐藏信息处理
        List<String> visiableKeys = new LinkedList<>();
        List<String> unvisiableKeys = allFilterControlKeys;
        List<String> roleNumbers = new ArrayList<>();
        List<ComboItem> combos = new ArrayList<>(16);

        // 清除查询方案中信控分析维度非单值字段
        FilterGrid filterGrid = this.getView().getControl("commonfs");
        List<Map<String, Object>> baseFilterColumns = filterGrid.getFilterColumns();
        // Drops filter grid columns whose field name starts with "role" and the "isover" column,
        // then refreshes the grid. Every column is expected to carry a String "fieldName".
        baseFilterColumns = baseFilterColumns.stream().filter(d -> !((String) d.get("fieldName")).startsWith("role") && !((String) d.get("fieldName"))
                .equals("isover")).collect(Collectors.toList());
        filterGrid.setFilterColumns(baseFilterColumns);
        this.getView().updateView("commonfs");

        // 处理映射规则信息
        if (dimension != null) {
            // Cached for getEntityType; removed in the else branch so a scheme without a dimension
            // goes back to the original entity type.
            getPageCache().put("dimensionid", dimension.getString("id"));

            model.setValue("dimension_s", schema.get("dimension"));
            model.setValue("orgfunc_s", schema.get("orgfunc"));
            model.setValue("currency_s", schema.get("currency"));

            // 信控维度映射规则
            DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
            // 过滤字段
            roleNumbers = mapper.getRoleNumbers();
            for (String roleNumer : roleNumbers) {
                // 维度控件信息
                String roleFilterKey = mapper.getRoleFilterKey(roleNumer);
                visiableKeys.add(roleFilterKey);
                unvisiableKeys.remove(roleFilterKey);
                // 维度控件名称
                LocaleString roleDisplayName = mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));
                FieldEdit control = getControl(roleFilterKey);
                control.setCaption(roleDisplayName);
                ((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);

                // 分组信息项处理
                combos.add(new ComboItem(roleDisplayName, mapper.getRoleFieldKey(roleNumer)));
                // 清除值
                this.getModel().setValue(roleFilterKey, null);
                // Only when opened with an incoming filter, the role property is retyped here in
                // the same way as getEntityType. The role value is then preset from the filter as
                // an array holding a single id.
                if (filter != null) {
                    // 重置基础资料类型
                    String fieldTypeKey = mapper.getFieldTypeKey(roleNumer);
                    String baseDataKey = mapper.getBaseDataKey(fieldTypeKey);
                    MulBasedataProp prop = (MulBasedataProp) control.getProperty();
                    prop.setBaseEntityId(baseDataKey);
                    BasedataProp bPropMul = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
                    bPropMul.setBaseEntityId(baseDataKey);
                    bPropMul.setComplexType(EntityMetadataCache.getDataEntityType(baseDataKey));
                    IDataEntityProperty refProp = prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid_id");
                    bPropMul.setRefIdProp(refProp);
                    bPropMul.setRefIdPropName(refProp.getName());
                    FieldEdit filterControl = getControl(roleFilterKey);
                    ((DynamicProperty) filterControl.getProperty()).setDisplayName(roleDisplayName);
                    //设置值
                    if (filter.getDynamicObject(roleFilterKey) != null) {
                        model.setValue(roleFilterKey, new Long[]{filter.getDynamicObject(roleFilterKey).getLong("id")});
                    }
                }
            }
        } else {
            getPageCache().remove("dimensionid");
        }

        //业务单据
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("信控方案", "AnalyseDetailReportPlugin_1", SYSTEM, new Object[0])), "scheme"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("单据编号", "AnalyseDetailReportPlugin_3", SYSTEM, new Object[0])), "billno"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("业务单据", "AnalyseDetailReportPlugin_4", SYSTEM, new Object[0])), "billkey"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("单据操作", "AnalyseDetailReportPlugin_5", SYSTEM, new Object[0])), "billop"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("信用方向", "AnalyseDetailReportPlugin_6", SYSTEM, new Object[0])), "direction"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("额度类型", "AnalyseDetailReportPlugin_7", SYSTEM, new Object[0])), "quotatype"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("单据操作时间", "AnalyseDetailReportPlugin_8", SYSTEM, new Object[0])), "createtime"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("操作人", "AnalyseDetailReportPlugin_9", SYSTEM, new Object[0])), "creator"));
        if (checkType != null) {
            String checkTypeNumber = checkType.getString("number");
            ComboEdit showqtyItem = getView().getControl("showqtycols");
            List<ComboItem> showqtyCombos = new ArrayList<>(8);

            if ("KZFW001".equals(checkTypeNumber) || "KZFW010".equals(checkTypeNumber)) {
                combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("原币", "AnalyseDetailReportPlugin_10", SYSTEM, new Object[0])), "originalcurrency_amt"));
                combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("折算币", "AnalyseDetailReportPlugin_11", SYSTEM, new Object[0])), "convertedcurrency_amt"));

                showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("原币金额", "AnalyseDetailReportPlugin_12", SYSTEM, new Object[0])), "original_amt"));
                showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("折算币金额", "AnalyseDetailReportPlugin_13", SYSTEM, new Object[0])), "converted_amt"));
            } else if ("KZFW003".equals(checkTypeNumber)) {
                combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("计量单位", "AnalyseDetailReportPlugin_14", SYSTEM, new Object[0])), "measureunit_qty"));
                showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("数量", "AnalyseDetailReportPlugin_15", SYSTEM, new Object[0])), "converted_qty"));
            }
            showqtyItem.setComboItems(showqtyCombos);
            // Every quantity option is preselected. For the first check-type branch the value
            // becomes "original_amt,converted_amt,", with a trailing comma and no leading one.
            StringBuilder selectedCols = new StringBuilder();
            showqtyCombos.stream().forEach(d -> selectedCols.append(d.getValue()).append(','));
            this.getModel().setValue("showqtycols", selectedCols);
        }

        // Shows the current dimension's role controls and hides the remaining role filter
        // controls.
        if (!visiableKeys.isEmpty()) {
            view.setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
        }
        if (!unvisiableKeys.isEmpty()) {
            view.setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
        }

        //分组信息项
        ComboEdit item = getView().getControl("showkeycols");
        item.setComboItems(combos);
        StringBuilder selectedCols = new StringBuilder();
        // Every grouping option is preselected in the same comma-joined form. sumkeycols only gets
        // its option list and keeps no selection.
        combos.stream().forEach(d -> selectedCols.append(d.getValue()).append(','));
        this.getModel().setValue("showkeycols", selectedCols);

        ComboEdit sumkeycols = getView().getControl("sumkeycols");
        sumkeycols.setComboItems(combos);

    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {

        // For the three summary rows marked by RPTLogic billno values, the scheme cell shows a
        // credit, temporary or available label built from the check type, and the date and bill
        // number cells are blanked. The time taken is logged, and the calculation type is cleared.
        long formPackageDataBeginDate = System.currentTimeMillis();
        super.packageData(packageDataEvent);
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("schema_s");
        // Assumes a scheme with a check type is in the model, which holds once verifyQuery has
        // passed.
        String checkType = scheme.getDynamicObject("checktype").getString("number");

        ReportField reportField = new ReportField();
        // Mark text supplied by ReportField for this check type, put into the "%s" of each summary
        // label.
        String relationZWMark = reportField.getRelationZWMark(checkType);
        //获取单元格行数据
        DynamicObject rowData = packageDataEvent.getRowData();
        //当前单元格字段key
        ReportColumn col = (ReportColumn) packageDataEvent.getSource();
        String fieldKey = col.getFieldKey();
        // The three branches differ only in the label resource; any other row keeps its values.
        if (RPTLogic.BILLNO_QUOTA.equals(rowData.getString("billno"))) {
            if ("scheme".equals(fieldKey)) {
                packageDataEvent.setFormatValue(String.format(ResManager.loadKDString("信用%s", "AnalyseDetailFormRpt_1", SYSTEM, new Object[0]), relationZWMark));
            }
            if ("createtime".equals(fieldKey)) {
                packageDataEvent.setFormatValue(null);
            }
            if ("billno".equals(fieldKey)) {
                packageDataEvent.setFormatValue(null);
            }
        } else if (RPTLogic.BILLNO_TEMPQUOTA.equals(rowData.getString("billno"))) {
            if ("scheme".equals(fieldKey)) {
                packageDataEvent.setFormatValue(String.format(ResManager.loadKDString("临时%s", "AnalyseDetailFormRpt_2", SYSTEM, new Object[0]), relationZWMark));
            }
            if ("createtime".equals(fieldKey)) {
                packageDataEvent.setFormatValue(null);
            }
            if ("billno".equals(fieldKey)) {
                packageDataEvent.setFormatValue(null);
            }
        } else if (RPTLogic.BILLNO_AVAILABLE.equals(rowData.getString("billno"))) {
            if ("scheme".equals(fieldKey)) {
                packageDataEvent.setFormatValue(String.format(ResManager.loadKDString("可用%s", "AnalyseDetailFormRpt_3", SYSTEM, new Object[0]), relationZWMark));
            }
            if ("createtime".equals(fieldKey)) {
                packageDataEvent.setFormatValue(null);
            }
            if ("billno".equals(fieldKey)) {
                packageDataEvent.setFormatValue(null);
            }
        }
        long formPackageDataEndDate = System.currentTimeMillis();
        logger.info("formPackageDataEndDate :" + new Date(formPackageDataEndDate));
        logger.info("formPackageData耗时 :" + (formPackageDataEndDate - formPackageDataBeginDate) + "ms");
        //清空计算类型
        this.getModel().setValue("caltype_s", null);

    }

    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {

        // Export gets the same treatment as the screen: billno and createtime are set to null on
        // the three summary rows, while the scheme column keeps its raw value. A null data set is
        // ignored.
        if (data != null) {
            for (DynamicObject rowData : data) {
                if (RPTLogic.BILLNO_QUOTA.equals(rowData.getString("billno"))
                        || RPTLogic.BILLNO_TEMPQUOTA.equals(rowData.getString("billno"))
                        || RPTLogic.BILLNO_AVAILABLE.equals(rowData.getString("billno"))) {
                    rowData.set("billno", null);
                    rowData.set("createtime", null);
                }
            }
        }
    }

}
