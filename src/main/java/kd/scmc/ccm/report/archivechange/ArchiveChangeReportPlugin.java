/*
 * Drives a credit archive change report form. It shapes the filter panel from the chosen credit
 * control scheme, limits F7 pickers, builds role columns and query parameters, and opens the
 * change bill behind a clicked row. Choosing a scheme runs schemeChange, which also runs on new
 * data. It copies the scheme's dimension, org function and currency into filter fields, shows one
 * role filter per dimension role with that role's caption, hides the other role fields and refills
 * the column combos. getEntityType reads the dimension id cached under dimensionid to retarget
 * each role property to its base data type. beforeQuery records the queried dimension under
 * now_query_dimension, and a later refresh is cancelled unless the dimension field still holds
 * that id.
 */
package kd.scmc.ccm.report.archivechange;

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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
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
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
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

import org.apache.commons.lang3.StringUtils;

public class ArchiveChangeReportPlugin
        extends AbstractReportFormPlugin
        implements BeforeF7SelectListener, HyperLinkClickListener {
    /**
     * Form id passed to the org permission lookup that can narrow which schemes the scheme F7
     * lists.
     */
    private static final String KEY_ARCHIVE_CHANGE = "ccm_archivechange_new_rpt";
    /**
     * Model keys of the scheme filter and of the dimension, org function and currency fields that
     * schemeChange clears and then copies back from the chosen scheme.
     */
    private static final String KEY_SCHEMA_S = "scheme_s";
    private static final String KEY_DIMENSION_S = "dimension_s";
    private static final String KEY_ORGFUNC_S = "orgfunc_s";
    private static final String KEY_CURRENCY_S = "currency_s";
    /**
     * Page cache key holding, as a string, the pk of the dimension used by the last query;
     * beforeQuery writes it and beforeDoOperation compares against it on refresh.
     */
    private static final String KEY_QUERY_DIMENSION = "now_query_dimension";

    /**
     * Hooks this plugin as F7 listener for the scheme field and the four role filter fields
     * role0_s to role3_s, and as hyperlink listener of the report grid. Only the scheme control is
     * null-checked; the report list and role controls are used directly, so the form must contain
     * them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit schema = getView().getControl(KEY_SCHEMA_S);
        if (schema != null) {
            schema.addBeforeF7SelectListener(this);
        }

        ReportList list = getControl("reportlistap");
        list.addHyperClickListener(this);

        MulBasedataEdit role0 = getView().getControl("role0_s");
        role0.addBeforeF7SelectListener(this);
        MulBasedataEdit role1 = getView().getControl("role1_s");
        role1.addBeforeF7SelectListener(this);
        MulBasedataEdit role2 = getView().getControl("role2_s");
        role2.addBeforeF7SelectListener(this);
        MulBasedataEdit role3 = getView().getControl("role3_s");
        role3.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new filter model is set up from whatever scheme it holds, the same way as after a
        // manual scheme change, so role fields, combos and the cached dimension id start
        // consistent.
        schemeChange();
    }


    /**
     * Adds list filters before an F7 opens. For the scheme field, only schemes whose status equals
     * the audited value are listed, optionally limited to permitted main orgs. For any other
     * field, a filter is added only when a scheme is chosen and the field key equals one of the
     * dimension's role filter keys, compared case-insensitively.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        ListShowParameter showParameter = ((ListShowParameter) e.getFormShowParameter());
        String appId = getView().getFormShowParameter().getAppId();
        if (KEY_SCHEMA_S.equals(name)) {
            QFilter filter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
            // The dev parameter must be exactly the string true; any other value, including null,
            // skips the org permission check.
            if ("true".equals(DevParamServiceHelper.getValue(DevParamConstant.REPORT_SCHEMEF7_ENABLE_PERMISSION))) {
                HasPermOrgResult permOrgResult = PermissionHelper.getAllPermOrgs(KEY_ARCHIVE_CHANGE, appId, "47150e89000000ac");
                // When the user holds every org no mainorg condition is added, so the scheme list
                // is limited by status alone.
                if (!permOrgResult.hasAllOrgPerm()) {
                    filter.and("mainorg", "in", permOrgResult.getHasPermOrgs());
                }
            }
            showParameter.getListFilterParameter().getQFilters().add(filter);
        } else {
            Object scheme = getModel().getValue(KEY_SCHEMA_S);
            if (!ObjectUtils.isEmpty(scheme)) {
                DimensionEntryFieldMapper mapper = getMapper();
                List<String> roleNumbers = mapper.getRoleNumbers();
                for (String roleNumber : roleNumbers) {
                    if (!name.equalsIgnoreCase(mapper.getRoleFilterKey(roleNumber))) {
                        continue;
                    }
                    // Role base data is limited to status C; supplier, customer and material roles
                    // also require masterid to equal id, so only rows that are their own master
                    // are offered.
                    QFilter filter = new QFilter("status", "=", "C");
                    switch (roleNumber) {
                        case "SUPPLIER":
                        case "CUSTOMER":
                        case "MATERIAL":
                            filter = filter.and(QFilter.of("masterid = id"));
                            break;
                        default:
                            break;
                    }
                    // Each role whose filter key matches the field name adds its filter to the
                    // F7's list filter.
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
            }
        }
    }

    /**
     * Changing the shown key columns narrows the summary combo to those columns and drops summary
     * columns no longer shown; changing the scheme rebuilds the whole filter panel.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "showkeycols":
                IDataModel model = getModel();
                // Both combo values are comma-joined column keys parsed into sets; sumKeyCols is
                // modified below, showKeyCols is only read.
                Set<String> sumKeyCols = ReportUtil.parseCombColVal(model, "sumkeycols");
                Set<String> showKeyCols = ReportUtil.parseCombColVal(model, "showkeycols");
                fillComboItem("sumkeycols", colConf
                        -> showKeyCols.contains(colConf.getCol()));

                // retainAll returns true only when something was removed, so the model is written
                // only then. Example: sum {a,b} with shown {b,c} leaves {b} and stores ,b,; sum
                // {a} with shown {c} leaves an empty set and stores null.
                boolean result = sumKeyCols.retainAll(showKeyCols);
                if (result) {
                    model.setValue("sumkeycols", sumKeyCols.isEmpty() ?
                            null : ("," + StringUtils.join(sumKeyCols, ",") + ","));
                }
                break;
            case KEY_SCHEMA_S:
                schemeChange();
                break;
            default:
                break;
        }
    }

    /**
     * Supplies a copy of the report entity type in which each role filter property points to the
     * base data type that the cached dimension assigns to that role. With no dimensionid in the
     * page cache the original type is kept. The original is cloned so changes land only on the
     * copy; a failed clone is rethrown unchecked.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {

        super.getEntityType(e);
        MainEntityType originalEntityType = e.getOriginalEntityType();
        String dimensionIdStr = getPageCache().get("dimensionid");
        if (kd.bos.dataentity.utils.StringUtils.isBlank(dimensionIdStr)) {
            return;
        }

        MainEntityType newEntityType = null;
        try {
            newEntityType = (MainEntityType) originalEntityType.clone();
        } catch (CloneNotSupportedException e1) {
            throw new RuntimeException(e1);
        }

        // 处理Role的字段维度
        DimensionEntryFieldMapper dimensionEntryFieldMapper = new DimensionEntryFieldMapper(Long.valueOf(dimensionIdStr));
        List<String> roleNumbers = dimensionEntryFieldMapper.getRoleNumbers();
        for (String roleNumber : roleNumbers) {
            // The base data key is looked up through the role's field type key, not the role
            // number.
            String fieldTypeKey = dimensionEntryFieldMapper.getFieldTypeKey(roleNumber);
            String baseDataKey = dimensionEntryFieldMapper.getBaseDataKey(fieldTypeKey);
            String roleFilterKey = dimensionEntryFieldMapper.getRoleFilterKey(roleNumber);
            // The property under the role filter key must exist and be multi-basedata, otherwise
            // the cast or the setter fails.
            MulBasedataProp prop = (MulBasedataProp) newEntityType.getProperty(roleFilterKey);
            prop.setBaseEntityId(baseDataKey);
            // The inner fbasedataid item is retargeted too, with its complex type taken from the
            // metadata cache, so selected rows are typed as the new base data.
            BasedataProp bPropMul = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
            bPropMul.setBaseEntityId(baseDataKey);
            bPropMul.setComplexType(EntityMetadataCache.getDataEntityType(baseDataKey));
            // The ref id stays the entry's fbasedataid_id property; only the referenced type
            // changes.
            IDataEntityProperty refProp = prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid_id");
            // 默认是主键的字段
            bPropMul.setRefIdProp(refProp);
            bPropMul.setRefIdPropName(refProp.getName());

            LocaleString roleDisplayName = dimensionEntryFieldMapper.getRoleDisplayName(dimensionEntryFieldMapper.getRoleFieldKey(roleNumber));

            // The caption is set on the control's property, so the role field shows the
            // dimension's name for that role.
            FieldEdit control = getControl(roleFilterKey);
            // 设置动态的名字
            ((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);
        }

        // The copy replaces the original only after every role has been retargeted.
        e.setNewEntityType(newEntityType);

    }


    /**
     * Opens the credit archive change bill of the clicked row read-only in a new main tab, with
     * permission checks on. The row must carry a billid, whose string value becomes the pk.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        ReportList reportList = (ReportList) event.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject obj = reportModel.getRowData(event.getRowIndex());// 获取对应的行对象

        // 打开单据界面
        // 单据标识
        BillShowParameter param = new BillShowParameter();
        param.setFormId("ccm_archive_change");

        // 要打开的单据ID
        param.setPkId(obj.getString("billid"));//ID字段值

        // 设置单据显示状态,以浏览态打开单据
        param.setStatus(OperationStatus.VIEW);

        // 在主页新页签打开
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // 要打开的单据是否需要走权限
        param.setHasRight(true);

        // 弹出单据界面
        this.getView().showForm(param);
    }


    /**
     * Blocks the query with a tip when the scheme is missing from either the query filter or the
     * model; only then is the base check skipped.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        if (filterInfo.getString(KEY_SCHEMA_S) == null
                || getModel().getValue(KEY_SCHEMA_S) == null) {
            getView().showTipNotification(ResManager.loadKDString("请指定信控方案。",
                    "ArchiveChangeReportPlugin_0", "scmc-ccm-report"));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    /**
     * On refresh, cancels and asks for a new query when the dimension field is empty, no query has
     * been run, or the dimension differs from the one recorded by beforeQuery, because the role
     * columns and filters of the last query belong to that dimension.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        if ("refresh".equals(op.getOperateKey())) {
            DynamicObject dimension = (DynamicObject) getModel().getValue(KEY_DIMENSION_S);
            if (dimension == null
                    || dimension.getPkValue() == null
                    || getPageCache().get(KEY_QUERY_DIMENSION) == null
                    || !getPageCache().get(KEY_QUERY_DIMENSION).equals(dimension.getPkValue().toString())) {
                e.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("信用控制维度发生变化，请重新查询。",
                        "ArchiveChangeReportPlugin_20" , "scmc-ccm-report"));
            }
        }
    }

    /**
     * Passes the scheme, its dimension and each role's selected ids as custom params, replaces the
     * filter's QFilters with a scheme filter plus role filters, and inserts role columns the grid
     * lacks. The scheme is read without a null check; verifyQuery refuses a query that has no
     * scheme.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        DynamicObject schema = (DynamicObject) getModel().getValue(KEY_SCHEMA_S);
        DynamicObject dimension = schema.getDynamicObject("dimension");
        queryParam.getCustomParam().put("scheme", schema);
        queryParam.getCustomParam().put("dimension", dimension);
        // Records the queried dimension so a later refresh can detect that it changed.
        if (dimension.getPkValue() != null) {
            getPageCache().put(KEY_QUERY_DIMENSION, dimension.getPkValue().toString());
        }
        // These QFilters replace any set on the filter info before, at the end of the method.
        List<QFilter> pageFs = new ArrayList<>();
        QFilter schemaFilter = new QFilter("scheme", "=", schema.getPkValue());
        pageFs.add(schemaFilter);
        ReportList rptList = getControl("reportlistap");
        // 准备角色的动态列
        List<AbstractReportColumn> columns = rptList.getColumns();

        // 已经定义的字段值
        Set<String> columnKeys = new HashSet<>(columns.size());
        // Only plain ReportColumn entries have a field key; other column kinds are ignored and
        // never stop a role column from being added.
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn column = columns.get(i);
            if (column instanceof ReportColumn) {
                String fieldKey = ((ReportColumn) column).getFieldKey();
                columnKeys.add(fieldKey);
            }
        }

        // The mapper is keyed by the dimension pk; its role list decides which custom params,
        // columns and filters are added.
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        List<String> roleNumbers = fieldMapper.getRoleNumbers();
        List<AbstractReportColumn> dimensionColumns = new ArrayList<>(roleNumbers.size());
        for (String roleNumber : roleNumbers) {
            String roleFieldKey = fieldMapper.getRoleFieldKey(roleNumber);
            // Every role's selected ids go into the custom params under the role field key, an
            // empty list when nothing is picked; the model must hold a collection under the role
            // filter key.
            DynamicObjectCollection roleCol = (DynamicObjectCollection) getModel().getValue(fieldMapper.getRoleFilterKey(roleNumber));
            queryParam.getCustomParam().put(roleFieldKey, roleCol.stream().map(
                    d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
            // A role column and its QFilter are added only when the grid has no column for that
            // role field yet; otherwise only the custom param above carries the selection.
            if (!columnKeys.contains(roleFieldKey)) {
                String baseDataKey = fieldMapper.getBaseDataKey(roleNumber);
                ReportColumn baseDataColumn = ReportColumn.createBaseDataColumn(roleFieldKey, baseDataKey);
                baseDataColumn.setCaption(fieldMapper.getRoleDisplayName(roleFieldKey));
                dimensionColumns.add(baseDataColumn);

                DynamicObjectCollection roleCollection = (DynamicObjectCollection) getModel()
                        .getValue(fieldMapper.getRoleFilterKey(roleNumber));
                // An empty selection adds no QFilter, so that role does not restrict the rows.
                if (roleCollection.size() > 0) {
                    List<Long> pkIds = roleCollection.stream().map(
                                    d -> d.getLong("fbasedataid.id"))
                            .collect(Collectors.toList());
                    QFilter roleFilter = new QFilter(fieldMapper.getRoleFieldKey(roleNumber), "in", pkIds);
                    queryParam.getCustomParam().put(fieldMapper.getRoleFieldKey(roleNumber), pkIds);
                    pageFs.add(roleFilter);
                }
            }
        }
        queryParam.getFilter().setQFilters(pageFs);
        // Role columns go in at index 1, after the first column. Example: columns [a, b] with new
        // role columns r0, r1 become [a, r0, r1, b].
        columns.addAll(1, dimensionColumns);
    }


    /**
     * 将方案值设置到界面后，按信控方案的维度刷新角色过滤字段及其值
     *
     * @param scheme 方案数据
     */
    public void afterSetModelValue(DynamicObject scheme) {
        if (scheme != null) {
            List<String> allFilterControlKeys = getAllFilterControlKeys();
            List<String> visiableKeys = new LinkedList<>();
            // unvisiableKeys is the same list object as allFilterControlKeys, so removing each
            // used key leaves just the role fields the dimension does not use.
            List<String> unvisiableKeys = allFilterControlKeys;
            DynamicObject schema = (DynamicObject) getModel().getValue(KEY_SCHEMA_S);
            DynamicObject dimension = schema.getDynamicObject("dimension");
            // 更新查询当前的方案dimesionid
            getModel().setValue(KEY_SCHEMA_S, schema);
            // Updates the dimension id that getEntityType reads from the page cache.
            getPageCache().put("dimensionid", dimension.getString("id"));
            DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
            List<String> roleNumbers = mapper.getRoleNumbers();
            for (String roleNumer : roleNumbers) {
                String roleFilterKey = mapper.getRoleFilterKey(roleNumer);
                String roleFilterTypeKey = mapper.getBaseDataKey(roleNumer);
                visiableKeys.add(roleFilterKey);
                unvisiableKeys.remove(roleFilterKey);
                LocaleString roleDisplayName = mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));
                FieldEdit control = getControl(roleFilterKey);
                control.setCaption(roleDisplayName);
                ((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);
                //从信控方案角色添加到对应角色选中属性
                if (scheme.get(roleFilterKey) != null
                        && (scheme.get(roleFilterKey) instanceof MulBasedataDynamicObjectCollection)) {
                    MulBasedataDynamicObjectCollection roleValueCol =
                            (MulBasedataDynamicObjectCollection) scheme.get(roleFilterKey);
                    if (roleValueCol != null && roleValueCol.size() > 0) {
                        // Ids are gathered into a set, so duplicates collapse and entries without
                        // fbasedataid are skipped.
                        Set<Object> roleValueIDs = new HashSet<>(roleValueCol.size());
                        for (DynamicObject roDo : roleValueCol) {
                            if (roDo != null && roDo.get("fbasedataid") != null) {
                                roleValueIDs.add(((DynamicObject) roDo.get("fbasedataid")).getPkValue());
                            }
                        }
                        // Rows are reloaded by id as the role's base data type; ids that do not
                        // load are dropped, and if none load the filter is cleared.
                        Map<Object, DynamicObject> loadRoleDoMap =
                                BusinessDataServiceHelper.loadFromCache(roleValueIDs.toArray(), roleFilterTypeKey);
                        MulBasedataDynamicObjectCollection newRoleMulBDDoCol = new MulBasedataDynamicObjectCollection();
                        for (DynamicObject loadRoleDo : loadRoleDoMap.values()) {
                            newRoleMulBDDoCol.add(loadRoleDo);
                        }
                        if (newRoleMulBDDoCol != null && newRoleMulBDDoCol.size() >= 1) {
                            getModel().setValue(roleFilterKey, newRoleMulBDDoCol);
                        } else {
                            getModel().setValue(roleFilterKey, null);
                        }
                    } else {
                        getModel().setValue(roleFilterKey, null);
                    }
                } else {
                    getModel().setValue(roleFilterKey, null);
                }
            }
            // Visibility is set only for non-empty key lists.
            if (!visiableKeys.isEmpty()) {
                getView().setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
            }
            if (!unvisiableKeys.isEmpty()) {
                getView().setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
            }
        }
    }

    /**
     * Builds a mapper for the dimension of the scheme in the model; neither scheme nor dimension
     * is null-checked, so callers must check the scheme first.
     */
    private DimensionEntryFieldMapper getMapper() {
        DynamicObject scheme = (DynamicObject) getModel().getValue(KEY_SCHEMA_S);
        DynamicObject dimension = scheme.getDynamicObject("dimension");
        DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        return mapper;
    }

    /**
     * Lists every multi-basedata property of the form whose name starts with role; these are the
     * role filter fields. A new LinkedList is built on each call, and callers remove entries from
     * it.
     */
    private List<String> getAllFilterControlKeys() {
        List<String> filterControlKeys = new LinkedList<>();
        MainEntityType dataEntityType = getModel().getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof MulBasedataProp && prop.getName().startsWith("role")) {
                filterControlKeys.add(prop.getName());
            }
        }
        return filterControlKeys;
    }

    /**
     * Rebuilds a combo's items from the report's big table column config, keeping the columns the
     * filter accepts and captioning role columns with the dimension's role names. Nothing changes
     * when no scheme or dimension is set. setColName renames the loaded config objects themselves.
     */
    private void fillComboItem(String comboCol, ColFilter filter) {
        ReportConf conf = ReportDataHandle.loadReportConf(getModel().getDataEntityType().getName());
        DynamicObject schema = (DynamicObject) getModel().getValue(KEY_SCHEMA_S);
        if (schema == null) {
            return;
        }
        DynamicObject dimension = schema.getDynamicObject("dimension");
        if (dimension == null) {
            return;
        }
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());

        List<ComboItem> combos = new ArrayList<>(16);
        List<BigTableColConf> bigTableColConfs = conf.getBigTableColConf();
        for (BigTableColConf colConf : bigTableColConfs) {
            if (fieldMapper.getRoleFieldKeys().contains(colConf.getCol())) {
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
     * Predicate over a column config, passed as a lambda to fillComboItem.
     */
    private interface ColFilter {
        boolean filter(BigTableColConf colConf);
    }

    /**
     * Resets the filter panel for the scheme now in the model: clears dimension, org function,
     * currency and all role filters, then, when the scheme has a dimension, copies those three
     * fields back and shows one captioned role field per role. It also rebuilds the showkeycols,
     * sumkeycols and showqtycols combos and selects every showkeycols item.
     */
    private void schemeChange() {
        IDataModel model = getModel();
        IFormView view = getView();
        model.setValue(KEY_DIMENSION_S, null);
        model.setValue(KEY_ORGFUNC_S, null);
        model.setValue(KEY_CURRENCY_S, null);
        // The scheme field is not cleared, so it can still be read after its dependent fields are
        // reset.
        DynamicObject schema = (DynamicObject) model.getValue(KEY_SCHEMA_S);
        DynamicObject dimension = null;
        DynamicObject checkType = null;
        if (schema != null) {
            dimension = schema.getDynamicObject("dimension");
            checkType = schema.getDynamicObject("checktype");
        }
        // 清空角色的过滤条件
        List<String> allFilterControlKeys = getAllFilterControlKeys();
        for (String key : allFilterControlKeys) {
            getModel().setValue(key, null);
        }

        List<String> visiableKeys = new LinkedList<>();
        List<String> unvisiableKeys = allFilterControlKeys;
        List<String> roleNumbers = new ArrayList<String>();
        List<ComboItem> combos = new ArrayList<>(16);
        // 过滤掉通用过滤中的角色列和isover列
        FilterGrid filterGrid = getView().getControl("commonfs");
        // Role and isover columns are removed from the common filter grid on every scheme change,
        // so only the other columns stay.
        List<Map<String, Object>> baseFilterColumns = filterGrid.getFilterColumns();
        baseFilterColumns = baseFilterColumns.stream()
                .filter(d -> !((String) d.get("fieldName")).startsWith("role") && !((String) d.get("fieldName")).equals("isover"))
                .collect(Collectors.toList());
        filterGrid.setFilterColumns(baseFilterColumns);
        getView().updateView("commonfs");
        if (dimension != null) {
            getPageCache().put("dimensionid", dimension.getString("id"));
            model.setValue(KEY_DIMENSION_S, schema.get("dimension"));
            model.setValue(KEY_ORGFUNC_S, schema.get("orgfunc"));
            model.setValue(KEY_CURRENCY_S, schema.get("currency"));
            DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
            roleNumbers = mapper.getRoleNumbers();
            for (String roleNumer : roleNumbers) {
                String roleFilterKey = mapper.getRoleFilterKey(roleNumer);
                visiableKeys.add(roleFilterKey);
                unvisiableKeys.remove(roleFilterKey);
                LocaleString roleDisplayName = mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));
                FieldEdit control = getControl(roleFilterKey);
                control.setCaption(roleDisplayName);
                ((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);
                // Each role field key becomes a selectable key column ahead of the fixed columns
                // added below.
                combos.add(new ComboItem(roleDisplayName, mapper.getRoleFieldKey(roleNumer)));
                getModel().setValue(roleFilterKey, null);
            }
        } else { //dimension无值（趁机清除dimensionid）
            // Without a dimension the cached id is removed, so getEntityType keeps the original
            // entity type.
            getPageCache().remove("dimensionid");
        }

        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("信控方案",
                "ArchiveChangeReportPlugin_1" , "scmc-ccm-report")), "scheme"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("变更单编号",
                "ArchiveChangeReportPlugin_2" , "scmc-ccm-report")), "billno"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("原信用等级",
                "ArchiveChangeReportPlugin_3" , "scmc-ccm-report")), "gradebefore"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("新信用等级",
                "ArchiveChangeReportPlugin_4" , "scmc-ccm-report")), "grade"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("币种",
                "ArchiveChangeReportPlugin_5" , "scmc-ccm-report")), "currency"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("原生效日期",
                "ArchiveChangeReportPlugin_6" , "scmc-ccm-report")), "begindatebefore"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("原失效日期",
                "ArchiveChangeReportPlugin_7" , "scmc-ccm-report")), "enddatebefore"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("新生效日期",
                "ArchiveChangeReportPlugin_8" , "scmc-ccm-report")), "begindate"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("新失效日期",
                "ArchiveChangeReportPlugin_9" , "scmc-ccm-report")), "enddate"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("变更人",
                "ArchiveChangeReportPlugin_10" , "scmc-ccm-report")), "changeperson"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("变更日期",
                "ArchiveChangeReportPlugin_11" , "scmc-ccm-report")), "changedate"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("变更原因",
                "ArchiveChangeReportPlugin_12" , "scmc-ccm-report")), "remarknew"));
        // 设置数量列的下拉ComboItems
        if (checkType != null) {
            // Quantity columns depend on the scheme's check type number: KZFW001, KZFW003, KZFW002
            // and KZFW006 each offer a before and after pair, and KZFW003 also adds the measure
            // unit to the key columns. Any other number leaves the quantity combo with no items.
            String checkTypeNumber = checkType.getString("number");
            ComboEdit showqtyItem = getView().getControl("showqtycols");
            List<ComboItem> showqtyCombos = new ArrayList<>(8);
            if ("KZFW001".equals(checkTypeNumber)) {
                // 新旧信用额度
                showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("原信用额度",
                        "ArchiveChangeReportPlugin_13" , "scmc-ccm-report")), "quotabefore_amt"));
                showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("新信用额度",
                        "ArchiveChangeReportPlugin_14" , "scmc-ccm-report")), "quota_amt"));
            } else if ("KZFW003".equals(checkTypeNumber)) {
                // 计量单位，新旧信用数量
                combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("计量单位",
                        "ArchiveChangeReportPlugin_15" , "scmc-ccm-report")), "measureunit_qty"));
                showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("原信用数量",
                        "ArchiveChangeReportPlugin_16" , "scmc-ccm-report")), "qtybefore_qty"));
                showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("新信用数量",
                        "ArchiveChangeReportPlugin_17" , "scmc-ccm-report")), "quantity_qty"));
            } else if ("KZFW002".equals(checkTypeNumber)) {
                // 新旧信用天数
                showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("原信用天数",
                        "ArchiveChangeReportPlugin_18" , "scmc-ccm-report")), "daybefore_day"));
                showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("新信用天数",
                        "ArchiveChangeReportPlugin_19" , "scmc-ccm-report")), "day_day"));
            }else if ("KZFW006".equals(checkTypeNumber)) {
                // 新旧逾期额度
                showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("原逾期额度",
                        "ArchiveChangeReportPlugin_21" , "scmc-ccm-report")), "quotabefore_overdueamt"));
                showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("新逾期额度",
                        "ArchiveChangeReportPlugin_22" , "scmc-ccm-report")), "quota_overdueamt"));
            }
            // Every offered quantity column is selected by default, each key followed by a comma,
            // for example quotabefore_amt,quota_amt, for KZFW001. With no check type the quantity
            // combo is left untouched.
            showqtyItem.setComboItems(showqtyCombos);
            // 设置数量列默认显示的col
            StringBuilder selectedCols = new StringBuilder();
            showqtyCombos.stream().forEach(d->selectedCols.append(d.getValue()).append(','));
            getModel().setValue("showqtycols",selectedCols);
        }
        // 设置动态的角色，和不显示的角色
        if (!visiableKeys.isEmpty()) {
            // With no dimension visiableKeys stays empty and every role field is hidden.
            view.setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
        }
        if (!unvisiableKeys.isEmpty()) {
            view.setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
        }
        // showkeycols gets the role columns plus the fixed columns, all selected in the same
        // comma-terminated form; sumkeycols gets the same items but its selection is not changed
        // here.
        ComboEdit item = getView().getControl("showkeycols");
        item.setComboItems(combos);
        // Combo选中全部
        StringBuilder selectedCols = new StringBuilder();
        combos.stream().forEach(d->selectedCols.append(d.getValue()).append(','));
        getModel().setValue("showkeycols",selectedCols);

        ComboEdit sumkeycols = getView().getControl("sumkeycols");
        sumkeycols.setComboItems(combos);
    }

}
